package com.sysalor.cxs.net;

import java.io.UnsupportedEncodingException;

/**
 * <b>Class CXC_CommandItem</b><br>
 * 
 */
public class CXC_CommandItem {
    public static final int CXC_STRING_DATA = 1;
    public static final int CXC_BINARY_DATA = 2;
    public static final int CXC_VIDEO_DATA = 3;
    public static final int CXC_AUDIO_DATA = 4;
    
    public static final String CONST_UTF8 = "UTF-8";
    
    private byte _dataBuf[];
    private int _offset;
    private int _length;
    private int _type;

    public CXC_CommandItem(byte[] _dataBuf, int _offset, int _length, int _type) {
        super();
        this._dataBuf = _dataBuf;
        this._offset = _offset;
        this._length = _length;
        this._type = _type;
    }
    
    public String toString() {
        String name;
        
        name = null;
        if (_type == CXC_STRING_DATA) {
            try {
                name = new String(_dataBuf, _offset, _length, CONST_UTF8);
            }
            catch (UnsupportedEncodingException e) {
                name = new String(_dataBuf, _offset, _length);
            }
        }
        return name;
    }
    /**
     * @return Returns the _dataBuf.
     */
    public byte[] getDataBuf() {
        return _dataBuf;
    }
    /**
     * @param _dataBuf The _dataBuf to set.
     */
    public void setDataBuf(byte[] _dataBuf) {
        this._dataBuf = _dataBuf;
    }
    /**
     * @return Returns the _length.
     */
    public int getLength() {
        return _length;
    }
    /**
     * @param _length The _length to set.
     */
    public void setLength(int _length) {
        this._length = _length;
    }
    /**
     * @return Returns the _offset.
     */
    public int getOffset() {
        return _offset;
    }
    /**
     * @param _offset The _offset to set.
     */
    public void setOffset(int _offset) {
        this._offset = _offset;
    }
    /**
     * @return Returns the _type.
     */
    public int getType() {
        return _type;
    }
    /**
     * @param _type The _type to set.
     */
    public void setType(int _type) {
        this._type = _type;
    }
}
