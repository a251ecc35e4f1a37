/*
 * Encodes and decodes a packet of fourteen fields: eleven fixed header fields totalling 27 bytes,
 * then a From list, Options and Data whose lengths come from the Fl, Hl and Dl header values.
 * Packets are read from a DataInputStream or assembled from UDP datagrams into mFieldBuf, while
 * mFieldReadLen tracks how many bytes each field holds, with -100 meaning not set. Setters fill
 * the same arrays and keep Fl, Hl and Dl in step with the variable fields, and allSet() checks
 * that consistency before any write. When CryptoID is 1, Options and Data pass through IdeaSolar,
 * so CryptoID must be set before them.
 */
package com.sysalor.cxs.util;

import com.sysalor.cxs.crypto.IdeaSolar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/** Parser for <code>Cxnet</code> packets.
*/
public class CxnetParser implements Cloneable{
        /**
         * Per-field byte arrays indexed 0 to 13 in wire order. Fixed fields get buffers sized by
         * mFieldLEN in init(true). From (11), Options (12) and Data (13) start null, grow when a
         * new value does not fit and are otherwise reused, so a buffer can be longer than its
         * current field. setData(byte[],int,int) and Read(DataInputStream,byte[]) instead put the
         * caller's array itself in place.
         */
        private byte[][] mFieldBuf;
        /**
         * Byte count each field currently holds: its full length once read or set, -100 after
         * init() for not set, and -1, which checkValid() and getField() treat as end of stream.
         * Getters and allSet() compare it with mFieldLEN or with the header values.
         */
        private int[] mFieldReadLen;
        /**
         * Expected byte length of each field. Entries 0 to 10 are fixed and sum to 27, the header
         * size used in the hl - fl - 27 formula; entries 11 to 13 are rewritten from the Fl, Hl
         * and Dl values of each packet read.
         */
        private int[] mFieldLEN=new int[14];
        /**
         * Created on the first readUdp() and reused for every later receive; readUdp() returns
         * this same object.
         */
        private DatagramPacket mUdpPacket;
        private byte[] mUdpBuffer;
        /**
         * Capacity of one receive; a packet whose fields exceed it can only be assembled by
         * readUdp() from several datagrams, which it concatenates.
         */
        private int UDP_BUFFER_SIZE=10240;

        /**
         * Start of the Data bytes inside mFieldBuf[13]. It is non-zero only after
         * setData(byte[],int,int) without encryption, and WriteBasic(), getAllValue(), getData()
         * decryption, getStgData() and getPropData() apply it.
         */
        private int _offsetOfData;

        /**
         * Largest Data length, 1024000 bytes, accepted by readers and setters; getAllValue()
         * allows at most DL_MAX + 32767 bytes in total.
         */
        private int DL_MAX=1024000;

        /**
         * With isTotal true, restores the fixed lengths, zeroes the variable lengths 11 to 13,
         * allocates fresh buffers and drops any UDP packet. With false it keeps buffers and
         * lengths and only marks every field as not set, which each read does before filling
         * fields, so leftovers from the previous packet cannot pass as new data.
         */
        private void init(boolean isTotal){
                int i=0;
                if(isTotal){
                        mFieldLEN[0]=1;
                        mFieldLEN[1]=1;
                        mFieldLEN[2]=2;
                        mFieldLEN[3]=2;
                        mFieldLEN[4]=1;
                        mFieldLEN[5]=4;
                        mFieldLEN[6]=2;
                        mFieldLEN[7]=2;
                        mFieldLEN[8]=2;
                        mFieldLEN[9]=2;
                        mFieldLEN[10]=8;
                        mFieldLEN[11]=0;
                        mFieldLEN[12]=0;
                        mFieldLEN[13]=0;

                        // Variable fields get no buffer yet; readers and setters allocate one once
                        // the length is known.
                        mFieldBuf=new byte[mFieldLEN.length][];
                        for(i=0;i<mFieldLEN.length;i++){
                                if(mFieldLEN[i]>0){
                                        mFieldBuf[i]=new byte[mFieldLEN[i]];
                                }else{
                                        mFieldBuf[i]=null;
                                }
                        }
                        // Dropping the packet and buffer makes the next readUdp() allocate new
                        // ones.
                        mUdpBuffer=null;
                        mUdpPacket=null;
                }
                // Allocated once; the reset to -100 below lets getters tell a field that never
                // arrived from one that was read short.
                if(mFieldReadLen==null)
                        mFieldReadLen=new int[mFieldLEN.length];

                for(i=0;i<mFieldLEN.length;i++){
                        mFieldReadLen[i]=-100;
                }
        }

// Basic Read Method
        public void ReadSpecial(Socket so, DataInputStream in) throws HasNotSetException,InterruptedIOException,EndOfStreamException,ConResetByPeerException,Exception{
                // The first byte is read under the socket's current timeout, so waiting for a new
                // packet follows the caller's setting.
                init(false);
                ReadFirst(in);
                // The rest of the packet must arrive within a timeout of at least 100 ms. A
                // current timeout of 0, which means wait forever, is also below 100 and so becomes
                // 100 ms for the tail.
                int orgTimeout=so.getSoTimeout();
                if(orgTimeout<100)
                so.setSoTimeout(100);
                try {
                        ReadTails(in);
                }
                catch (Exception e){
                        throw e;
                }
                finally {
                        // Restores the caller's timeout whether the tail read returned or threw,
                        // including an InterruptedIOException on timeout.
                        so.setSoTimeout(orgTimeout);
                }
        }

        /**
         * Reads one whole packet: resets the read state, checks the name byte, then reads fields 1
         * to 13. The exception type tells apart end of stream, a reset connection, a timeout and a
         * malformed packet.
         */
        public void Read(DataInputStream in) throws HasNotSetException,InterruptedIOException,EndOfStreamException,ConResetByPeerException,Exception{
                init(false);
                ReadFirst(in);
                ReadTails(in);
        }

        /**
         * For a caller that has already consumed the first byte: the given array becomes
         * mFieldBuf[0] itself, its value is not checked here, and fields 1 to 13 are read.
         * init(false) is not called, so if reading stops early the later fields keep the read
         * lengths of the previous packet.
         */
        public void Read(DataInputStream in, byte[] name) throws HasNotSetException,InterruptedIOException,EndOfStreamException,ConResetByPeerException,Exception{
                mFieldReadLen[0]=1;
                mFieldBuf[0]=name;
                ReadTails(in);
        }

        private void ReadFirst(DataInputStream in) throws HasNotSetException,InterruptedIOException,EndOfStreamException,ConResetByPeerException,Exception{
                try{
                        // A result of -1 from readAll() is taken as the stream having ended before
                        // a new packet began.
                        mFieldReadLen[0]=CXSUtil.readAll(in, mFieldBuf[0],mFieldLEN[0],true);
                        if(mFieldReadLen[0]==-1)
                                throw new EndOfStreamException("CxnetParser.Read(): Error - client probably typed ^C or closed the socket to cause inputstream to end....");
                        // 65 is the only name value accepted, here, in readUdp(), setName() and
                        // WriteBasic().
                        if(CXSUtil.byte2int(mFieldBuf[0])!=65){
                                throw new HasNotSetException("CxnetParser: Error - pkg name not right...name="+CXSUtil.byte2int(mFieldBuf[0]));
                        }

                }
                catch (InterruptedIOException ie){
                        throw ie;
                }
                catch(IOException ie){
                        throw new ConResetByPeerException("CxnetParser.Read(): Error - Connection Reset By Peer...."+ie.getMessage());
                }
        }

        /**
         * Reads fields 1 to 13 in wire order. Hl (2), Fl (3) and Dl (5) come before the variable
         * fields, so the lengths of fields 11 to 13 are set before the loop reaches them, and
         * zero-length fields are marked as read with 0 bytes. allSet() then checks the assembled
         * packet.
         */
        private void ReadTails(DataInputStream in) throws HasNotSetException,InterruptedIOException,EndOfStreamException,ConResetByPeerException,Exception{
                try{
                        // Passed as false for every field after the first, where ReadFirst()
                        // passes true.
                        boolean start=false;
                        for(int i=1;i<mFieldLEN.length;i++){
                
                                if(mFieldLEN[i]==0){
                                        mFieldReadLen[i]=0;
                                        continue;
                                }

                                // The count readAll() returns becomes the field's read length,
                                // which allSet() later compares with the expected length.
                                mFieldReadLen[i]=CXSUtil.readAll(in, mFieldBuf[i],mFieldLEN[i],start);
                                if(i==1){
                                        // Only versions 1, 2 and 3 are accepted.
                                        int tmpVer=CXSUtil.byte2int(mFieldBuf[i]);
                                        if((tmpVer!=3)&&(tmpVer!=1)&&(tmpVer!=2))
                                                throw new HasNotSetException("CxnetParser: Error - pkg version not right...version="+tmpVer);
                                }else if(i==3){
                                        // Fl must be 1 to 32767 here; allSet() further requires a
                                        // multiple of 16 of at least 16.
                                        int tmpLen=CXSUtil.byte2int(mFieldBuf[i]);
                                        if(tmpLen>32767||tmpLen<=0)
                                                throw new Exception("invalid from len,"+tmpLen);
                                       // Sets the From length for this packet; the existing buffer
                                       // is reused if it is already large enough.
                                       mFieldLEN[11]=tmpLen;
                                       if(mFieldBuf[11]==null||mFieldBuf[11].length<tmpLen)
                                                mFieldBuf[11]=new byte[tmpLen];
                                       // options length = hl - fl - 27
                                       tmpLen=CXSUtil.byte2int(mFieldBuf[2])-tmpLen-27;
                                       // Example: Hl 75 and Fl 32 give 75 - 32 - 27 = 16 option
                                       // bytes; Hl 59 with Fl 32 gives 0 and the Options field is
                                       // skipped, while a negative result means Hl is too small
                                       // for the header and From.
                                       if(tmpLen>32767||tmpLen<0)
                                                throw new Exception("invalid options len,"+tmpLen);
                                        if(tmpLen>0){
                                                mFieldLEN[12]=tmpLen;
                                                if(mFieldBuf[12]==null||mFieldBuf[12].length<tmpLen)
                                                        mFieldBuf[12]=new byte[tmpLen];
                                        }else{
                                                mFieldLEN[12]=0;
                                        }
                                }else if(i==5){
                                        // Dl may be 0 to DL_MAX; 0 sets the Data length to 0, so
                                        // the loop marks Data read without reading anything.
                                        int tmpLen=CXSUtil.byte2int(mFieldBuf[i]);
                                        if(tmpLen>DL_MAX||tmpLen<0)
                                                throw new Exception("invalid data len,"+tmpLen);
                                        if(tmpLen>0){
                                                mFieldLEN[13]=tmpLen;
                                                if(mFieldBuf[13]==null||mFieldBuf[13].length<tmpLen)
                                                        mFieldBuf[13]=new byte[tmpLen];
                                        }else{
                                                mFieldLEN[13]=0;
                                        }
                                }
                        }

                        // Catches short reads and inconsistent Fl, Hl or Dl values that the
                        // per-field checks let through, such as a From length that is not a
                        // multiple of 16.
                        if(!allSet()){
                                throw new HasNotSetException("CxnetParser.Read(): Error - some of the fields are not successfully read....");
                        }

                }catch(InterruptedIOException ie){
                        throw ie;
                }catch(IOException ie){
                        throw new ConResetByPeerException("CxnetParser.Read(): Error - Connection Reset By Peer...."+ie.getMessage());
                }
        }

        /**
         * Assembles one packet from as many datagrams as it takes: fields are filled in order from
         * the received bytes, and leftover bytes too few for the next field are kept and put in
         * front of the next datagram. Returns the last datagram received, so its address is that
         * of the sender of the final part; bytes in it beyond the last field are ignored.
         */
        public DatagramPacket readUdp(DatagramSocket ds) throws HasNotSetException,InterruptedIOException,EndOfStreamException,ConResetByPeerException,Exception{
                init(false);
                try{
                        if(mUdpBuffer==null)
                                mUdpBuffer=new byte[UDP_BUFFER_SIZE];
                        byte[] data=null;
                        int leftOffset=0,leftLen=0;
                        int i;
                        // keep receiving until every field has been filled
                        do{
                                // The leftover bytes are copied out before the next receive
                                // because, when data is the packet's own buffer, that receive
                                // overwrites them.
                                byte[] remainData;
                                if(leftLen>0){
                                        remainData=new byte[leftLen];
                                        System.arraycopy(data,leftOffset,remainData,0,leftLen);
                                }else{
                                        remainData=null;
                                }

                                // One packet object is reused across receives and across calls.
                                if(mUdpPacket==null)
                                        mUdpPacket=new DatagramPacket(mUdpBuffer,mUdpBuffer.length);
                                ds.receive(mUdpPacket);
                                byte[] tmpdata=mUdpPacket.getData();
                                int tmpoffset=mUdpPacket.getOffset();
                                int tmplen=mUdpPacket.getLength();
                                // Example: 3 leftover bytes and a 13-byte datagram become a
                                // 16-byte array read from offset 0.
                                if(remainData!=null){
                                        data=new byte[remainData.length+tmplen];
                                        System.arraycopy(remainData,0,data,0,remainData.length);
                                        System.arraycopy(tmpdata,tmpoffset,data,remainData.length,tmplen);
                                        leftOffset=0;
                                        leftLen=data.length;
                                }else{
                                        // With no leftover, fields are read straight from the
                                        // receive buffer at the packet's offset, without a copy.
                                        data=tmpdata;
                                        leftOffset=tmpoffset;
                                        leftLen=tmplen;
                                }
                                // Fields filled by earlier datagrams hold their count and are
                                // skipped; only entries still at -100 are pending.
                                for(i=0;i<mFieldLEN.length;i++){
                                        if(mFieldReadLen[i]!=-100)
                                                continue;
                                        if(mFieldLEN[i]==0){
                                                mFieldReadLen[i]=0;
                                                continue;
                                        }else{
                                                // Example: from 30 received bytes, fields 0 to 10
                                                // take the 27-byte header and leave 3; a 16-byte
                                                // From does not fit, the loop breaks with i at 11,
                                                // and the 3 bytes wait for the next datagram.
                                                if(leftLen>=mFieldLEN[i]){
                                                        mFieldReadLen[i]=mFieldLEN[i];
                                                        System.arraycopy(data,leftOffset,mFieldBuf[i],0,mFieldReadLen[i]);
                                                        leftOffset+=mFieldReadLen[i];
                                                        leftLen-=mFieldReadLen[i];

                                                        // The name, Fl, Hl and Dl checks mirror ReadTails()
                                                        // and run as each field completes, so the From,
                                                        // Options and Data lengths are known before the loop
                                                        // reaches those fields.
                                                        if(i==0){
                                                                if(CXSUtil.byte2int(mFieldBuf[i])!=65){
                                                                        throw new HasNotSetException("CxnetParser: Error - pkg name not right...name="+CXSUtil.byte2int(mFieldBuf[0]));
                                                                }
                                                        }else if(i==3){
                                                                int tmpLen=CXSUtil.byte2int(mFieldBuf[i]);
                                                                if(tmpLen>32767||tmpLen<=0)
                                                                        throw new Exception("invalid from len,"+tmpLen);
                                                                mFieldLEN[11]=tmpLen;
                                                                if(mFieldBuf[11]==null||mFieldBuf[11].length<tmpLen)
                                                                        mFieldBuf[11]=new byte[tmpLen];
                                                                // options length = hl - fl - 27
                                                                tmpLen=CXSUtil.byte2int(mFieldBuf[2])-tmpLen-27;
                                                                if(tmpLen>32767||tmpLen<0)
                                                                        throw new Exception("invalid options len,"+tmpLen);
                                                                if(tmpLen>0){
                                                                        mFieldLEN[12]=tmpLen;
                                                                        if(mFieldBuf[12]==null||mFieldBuf[12].length<tmpLen)
                                                                                mFieldBuf[12]=new byte[tmpLen];
                                                                }else{
                                                                        mFieldLEN[12]=0;
                                                                }
                                                        }else if(i==5){
                                                                int tmpLen=CXSUtil.byte2int(mFieldBuf[i]);
                                                                if(tmpLen>DL_MAX||tmpLen<0)
                                                                        throw new Exception("invalid data len,"+tmpLen);
                                                                if(tmpLen>0){
                                                                        mFieldLEN[13]=tmpLen;
                                                                        if(mFieldBuf[13]==null||mFieldBuf[13].length<tmpLen)
                                                                                mFieldBuf[13]=new byte[tmpLen];
                                                                }else{
                                                                        mFieldLEN[13]=0;
                                                                }
                                                        }
                                                }else
                                                        break;
                                        }
                                }
                        }while(i<mFieldLEN.length);

                        // The loop ends only after a pass in which i reached 14, meaning every
                        // field, zero-length ones included, is filled.
                        return mUdpPacket;
                }catch(Exception ie){
                        throw ie;
                }

        }

// Basic Write Method
        public void WriteHttp(DataOutputStream out) throws HasNotSetException,ReadNotReadyException,Exception {
                // Writes without flushing, leaving the flush to the caller.
                WriteBasic(out);
        }

        public void Write(DataOutputStream out) throws HasNotSetException,ReadNotReadyException,Exception {
                // Flushing pushes the whole packet out of any buffered stream at once.
                WriteBasic(out);
                out.flush();
        }

        /**
         * Requires a consistent packet per allSet(), plus name 65 and version 1 to 3, then writes
         * each field with a positive length in wire order. Zero-length Options or Data are left
         * out, which matches Hl and Dl counting no extra bytes for them.
         */
        private void WriteBasic(DataOutputStream out) throws HasNotSetException,ReadNotReadyException,Exception {
                if(!allSet()){
                        throw new HasNotSetException("CxnetParser.Write(): Error - some of header fields are not successfully set before writing....");
                }

                int tmpVer=CXSUtil.byte2int(mFieldBuf[1]);
                if(((CXSUtil.byte2int(mFieldBuf[0])!=65))||
                        ((tmpVer!=3)&&(tmpVer!=1)&&(tmpVer!=2))){
                        throw new HasNotSetException("CxnetParser: Error - pkg name and version not right...");
                }
                for(int i=0;i<mFieldLEN.length;i++){
                        if(mFieldReadLen[i]>0){
                                // Data is written from _offsetOfData, so a caller array given to
                                // setData(byte[],int,int) is sent without being copied.
                                if(i<13)
                                out.write(mFieldBuf[i],0,mFieldReadLen[i]);
                                else
                                out.write(mFieldBuf[13],_offsetOfData,mFieldReadLen[i]);
                        }
                }
        }

        /**
         * Sends the whole packet in one datagram built by getAllValue(), whereas readUdp() also
         * accepts a packet spread over several datagrams.
         */
        public void writeUdp(DatagramSocket ds, InetAddress addr, int port) throws HasNotSetException,Exception {
                if(!allSet()){
                        throw new HasNotSetException("CxnetParser.Write(): Error - some of header fields are not successfully set before writing....");
                }
                byte[] buf=getAllValue();
                DatagramPacket dp=new DatagramPacket(buf,buf.length,addr,port);
                ds.send(dp);
        }

        /**
         * The eleven fixed fields must hold exactly their length; From must match the Fl value and
         * be a positive multiple of 16; Options must hold Hl - Fl - 27 bytes; Data must hold Dl
         * bytes. Example: Fl 32, Hl 75 and Dl 10 need 32 From bytes, 16 Options bytes and 10 Data
         * bytes.
         */
        private boolean allSet(){
                boolean isSuccess=true;
                for(int i=0;i<mFieldLEN.length;i++){
                        if(i<11){
                                if(mFieldReadLen[i]!=mFieldLEN[i]){
                                        return false;
                                }
                        }else if(i==11){
                                if(mFieldReadLen[i]!=CXSUtil.byte2int(mFieldBuf[3])||mFieldReadLen[i]<16||(mFieldReadLen[i]%16!=0)){
                                        return false;
                                }
                        }else if(i==12){
                                if(mFieldReadLen[i]!=CXSUtil.byte2int(mFieldBuf[2])-CXSUtil.byte2int(mFieldBuf[3])-27)
                                        return false;
                        }else if(i==13){
                                if(mFieldReadLen[i]!=CXSUtil.byte2int(mFieldBuf[5]))
                                        return false;
                        }
                }

                return isSuccess;
        }

// Basic Set Method
        public void setName(int field) throws InvalidContentException{
                // Setting the name also resets ServerID to "**" and Direction to 0, so those two
                // must be set after it.
                if(field!=65){
                        throw new InvalidContentException("CxnetParser: Error - Name field value is invalid while setting....");
                }
                setField(0,field);
                setServerID("**");
                setDir(0);
        }

        /**
         * No range check here; WriteBasic() later rejects versions other than 1, 2 and 3.
         */
        public void setVersion(int field){
                setField(1,field);
        }

        /**
         * Hl counts the 27-byte header plus From and Options; setFl() and the options setters call
         * this to keep it in step.
         */
        public void setHl(int field) throws InvalidContentException{
                if(field<0||field>32767)
                        throw new InvalidContentException("CxnetParser: Error - HLength field value is invalid while setting....");
                setField(2,field);
        }

        /**
         * Fl must be 16 to 32767.
         */
        public void setFl(int field) throws InvalidContentException{
                if(field<16||field>32767)
                        throw new InvalidContentException("CxnetParser: Error - HLength field value is invalid while setting....");
                setField(3,field);
                // Once Options are set, Hl is recomputed; example: Fl 32 with 10 option bytes
                // gives Hl 32 + 27 + 10 = 69. While Options are still -100, Hl is left alone and
                // the options setter sets it later.
                if(mFieldReadLen[12]>=0)
                setHl(field+27+mFieldReadLen[12]);
        }

        public void setDir(int field) throws InvalidContentException{
                // Values from 256 up are rejected.
                if(field>=256)
                        throw new InvalidContentException("CxnetParser: Error - Direction field value is invalid while setting....");
                setField(4,field);
                // Any non-zero direction forces version 3, replacing an earlier setVersion(). In
                // setAll(), setName() calls setDir(0) before setVersion(), so the caller's version
                // stands there.
                if(field!=0)
                setVersion(3);
        }

        /**
         * The data setters keep Dl equal to the stored Data length; calling this alone makes
         * allSet() fail until Data of that length is set.
         */
        public void setDl(int field) throws InvalidContentException{
                if(field<0||field>DL_MAX)
                        throw new InvalidContentException("CxnetParser: Error - DLength field value is invalid while setting....");
                setField(5,field);
        }

        public void setServiceID(int field) throws InvalidContentException{
                // ServiceID, ActionID and CryptoID must fit the signed 16-bit range -32768 to
                // 32767, matching their 2-byte fields.
                if(field>32767||field<-32768)
                        throw new InvalidContentException("CxnetParser: Error - ServiceID field value is invalid while setting....");
                setField(6,field);
        }

        public void setActionID(int field) throws InvalidContentException{
                if(field>32767||field<-32768)
                        throw new InvalidContentException("CxnetParser: Error - ActionID field value is invalid while setting....");
                setField(7,field);
        }

        /**
         * CryptoID 1 switches the options and data setters and getters to IdeaSolar, so it must be
         * set before them; while it is unset, those setters throw InvalidContentException.
         */
        public void setCryptoID(int field) throws InvalidContentException{
                if(field>32767||field<-32768)
                        throw new InvalidContentException("CxnetParser: Error - CryptoID field value is invalid while setting....");
                setField(8,field);
        }

        public void setServerID(String field) throws InvalidContentException{
                // Uses the platform default charset; the string must encode to exactly 2 bytes,
                // the width of field 9.
                byte[] tmpArray=field.getBytes();
                if(tmpArray.length!=2)
                        throw new InvalidContentException("CxnetParser: Error - ServerID field value is invalid while setting....");
                System.arraycopy(tmpArray,0,mFieldBuf[9],0,tmpArray.length);
                mFieldReadLen[9]=tmpArray.length;
        }

        /**
         * Copies a whole From list of any length below 32767, then sets Fl to that length. The
         * copy and mFieldReadLen[11] are updated before setFl() validates, so a length under 16
         * raises InvalidContentException with the bytes already stored.
         */
        public void setFrom(byte[] field) throws InvalidContentException{
                if(field.length>=32767)
                        throw new InvalidContentException("CxnetParser: Error - From field value is invalid while setting....");
                if(mFieldBuf[11]==null||mFieldBuf[11].length<field.length)
                        mFieldBuf[11]=new byte[field.length];
                System.arraycopy(field,0,mFieldBuf[11],0,field.length);
                mFieldReadLen[11]=field.length;
                setFl(field.length);
        }

        public void setFrom() throws InvalidContentException,RandomFormatException{
                // Sets From from a string of 32 zeros converted by CXSRandom.String2bytes().
                setFrom("00000000000000000000000000000000");
        }

        /**
         * After the conversion, Fl is forced to 16 whatever length the converted array had.
         */
        public void setFrom(String field) throws InvalidContentException,RandomFormatException{
                setFrom(CXSRandom.String2bytes(field));
                setFl(16);
        }

        /**
         * Rebuilds the From list from 16-byte entries. Example: three entries give 48 bytes and Fl
         * 48. An empty vector gives 0 bytes and setFl(0) throws; an entry of another length throws
         * after the earlier entries were already copied.
         */
        public void setFroms(Vector<byte[]> fields) throws InvalidContentException{
                                                mFieldReadLen[11]=0;
                if(fields.size()*16>=32767)
                        throw new InvalidContentException("CxasParser: Error - From field value is to long while setting....");
                if(mFieldBuf[11]==null||mFieldBuf[11].length<fields.size()*16)
                        mFieldBuf[11]=new byte[fields.size()*16];

                for(int i=0;i<fields.size();i++){
                        byte[] tmpArray=fields.get(i);
                        if(tmpArray.length!=16)
                                throw new InvalidContentException("CxasParser: Error - From field value is invalid while setting....");

                        System.arraycopy(tmpArray,0,mFieldBuf[11],i*16,16);
                        mFieldReadLen[11]+=16;
                }
                setFl(mFieldReadLen[11]);
        }

        /**
         * Writes one 16-byte entry at index, enlarging the buffer when needed, then sets the list
         * length to (index+1)*16. Example: index 2 writes bytes 32 to 47 and sets Fl 48; entries 0
         * and 1 keep whatever the buffer held, zeros if it was new. Writing index 0 on a
         * three-entry list shrinks it to one entry.
         */
        public void setFrom(byte[] field,int index) throws InvalidContentException{
                if(field.length!=16||(index+1)*16>=32767)
                        throw new InvalidContentException("CxasParser: Error - From field value is invalid while setting....");
                
                if(mFieldBuf[11]==null){
                        mFieldBuf[11]=new byte[(index+1)*16];
                }else if(mFieldBuf[11].length<(index+1)*16){
                // Copying out and back preserves the existing entries while the buffer is
                // enlarged.
                byte[] tmpArray=new byte[mFieldBuf[11].length];
                        System.arraycopy(mFieldBuf[11],0,tmpArray,0,mFieldBuf[11].length);
                        mFieldBuf[11]=new byte[(index+1)*16];
                        System.arraycopy(tmpArray,0,mFieldBuf[11],0,tmpArray.length);
                }
                System.arraycopy(field,0,mFieldBuf[11],index*16,field.length);
                mFieldReadLen[11]=(index+1)*16;
                setFl((index+1)*16);
        }

        public void setFrom(String field,int index) throws InvalidContentException,RandomFormatException{
                setFrom(CXSRandom.String2bytes(field),index);
        }

        public void setTo(byte[] field) throws InvalidContentException{
                // Copies into the fixed 8-byte To buffer. A longer array makes System.arraycopy
                // throw IndexOutOfBoundsException; a shorter one is stored but fails the 8-byte
                // checks in allSet() and getTo().
                System.arraycopy(field,0,mFieldBuf[10],0,field.length);
                mFieldReadLen[10]=field.length;
        }

        public void setTo(String field) throws InvalidContentException,RandomFormatException{
                // The 32-zero string means To 0. Any other text must be a decimal long of at most
                // 12 characters, converted by CXSUtil.long2byte() to 8 bytes; example: "12345" is
                // stored as the long 12345. Parse failures and over-long text both become
                // InvalidContentException.
                if(field.equals("00000000000000000000000000000000"))
                setTo();
                else{
                        try{
                                if(field.length()>12)
                                throw new Exception();
                                setTo(CXSUtil.long2byte(Long.parseLong(field),8));
                        }catch(Exception e){
                        throw new InvalidContentException("Invalid Conference ID");
                        }
                }
        }
        public void setTo(long field) throws InvalidContentException,RandomFormatException{
                setTo(CXSUtil.long2byte(field,8));
        }
        public void setTo() throws InvalidContentException,RandomFormatException{
                setTo(0L);
        }

        public void setOptions() throws InvalidContentException{
                // Clears Options to 0 bytes and, when a From list is set, sets Hl to Fl + 27, e.g.
                // 43 for a 16-byte From.
                mFieldReadLen[12]=0;
                if(mFieldReadLen[11]>0)
                setHl(mFieldReadLen[11]+27);
        }

        public void setOptions(byte[] field) throws InvalidContentException{
                // 32740 is 32767 - 27, the room left in Hl for options with no From; with a From
                // list setHl() can still reject the total, e.g. 16 From bytes plus 32740 options
                // give Hl 32783.
                if(field.length>32740)
                        throw new InvalidContentException("CxnetParser: Error - Options field overflows ("+field.length+", maximum:32740) while setting a byte array....");

                int cryptoID;
                try{
                        // Reading CryptoID before it is set throws here, and the error is rethrown
                        // as InvalidContentException.
                        cryptoID=getCryptoID();
                }catch(Exception e){
                        throw new InvalidContentException(e.getMessage());
                }
                if(cryptoID==1){
                        // With CryptoID 1 the encrypted bytes are stored and counted, so Hl
                        // reflects the encrypted length, which is checked against the same limit.
                        IdeaSolar encryptObj=new IdeaSolar();
                        byte[] encryptField=encryptObj.encryptSolar(field,0);
                        if(encryptField.length>32740)
                                throw new InvalidContentException("CxnetParser: Error - Options field overflows ("+encryptField.length+", maximum:32740) while setting a byte array....");
                        
                        if(mFieldBuf[12]==null||mFieldBuf[12].length<encryptField.length)
                                mFieldBuf[12]=new byte[encryptField.length];
                        System.arraycopy(encryptField,0,mFieldBuf[12],0,encryptField.length);
                        mFieldReadLen[12]=encryptField.length;
                        // Hl is recomputed only when a From list is set; otherwise setFl()
                        // computes it later from this options length.
                        if(mFieldReadLen[11]>=0)
                        setHl(mFieldReadLen[11]+27+mFieldReadLen[12]);
                }else{
                        // The bytes are copied, so later changes to the caller's array do not
                        // reach the packet.
                        if(mFieldBuf[12]==null||mFieldBuf[12].length<field.length)
                                mFieldBuf[12]=new byte[field.length];
                        System.arraycopy(field,0,mFieldBuf[12],0,field.length);
                        mFieldReadLen[12]=field.length;
                        if(mFieldReadLen[11]>=0)
                        setHl(mFieldReadLen[11]+27+mFieldReadLen[12]);
                }
        }

        public void setOrgOptions(byte[] field,int length) throws InvalidContentException{
                // Stores the first length bytes as they are, skipping encryption whatever CryptoID
                // is, for options already in stored form such as those getOrgOptions() returns.
                if(length>field.length)
                        throw new InvalidContentException("CxnetParser: Error - Options field's length is short than length....");
                if(field.length>32740)
                        throw new InvalidContentException("CxnetParser: Error - Options field overflows while setting a byte array....");

                if(mFieldBuf[12]==null||mFieldBuf[12].length<length)
                        mFieldBuf[12]=new byte[length];
                System.arraycopy(field,0,mFieldBuf[12],0,length);
                mFieldReadLen[12]=length;
                if(mFieldReadLen[11]>=0)
                        setHl(mFieldReadLen[11]+27+mFieldReadLen[12]);
        }

        public void setOptions(int field) throws InvalidContentException{
                if(field<Integer.MIN_VALUE||field>Integer.MAX_VALUE)
                        throw new InvalidContentException("CxnetParser: Error - Options field overflows while setting a int....");
                int tmpLen=4;
                // Stored as 4 bytes through CXSUtil.int2byte() and then handled like any byte
                // array, encryption included.
                byte[] tmpArray=CXSUtil.int2byte(field,tmpLen);
                setOptions(tmpArray);
        }

        public void setOptions(long field) throws InvalidContentException{
                int tmpLen=8;
                // Stored as 8 bytes through CXSUtil.long2byte() and then handled like any byte
                // array.
                byte[] tmpArray=CXSUtil.long2byte(field,tmpLen);
                setOptions(tmpArray);
        }

        public void setOptions(String field) throws InvalidContentException{
                // This check counts characters; setOptions(byte[]) then checks the UTF-8 byte
                // count, which can be larger.
                if(field.length()>32740)
                        throw new InvalidContentException("CxnetParser: Error -  Options field overflows while setting a String");
                byte[] tmpArray;
                try{
                        // Every Java platform supports UTF-8, so the default-charset branch is
                        // only a fallback.
                        tmpArray=field.getBytes("UTF-8");
                }catch(UnsupportedEncodingException e){
                        tmpArray=field.getBytes();
                }
                setOptions(tmpArray);
        }

        public void setOptions(Properties field) throws InvalidContentException{
                try{
                        ByteArrayOutputStream bout=new ByteArrayOutputStream();
                        // Properties.store() also writes a date comment line, so the same
                        // properties can give different bytes; any failure, including a length the
                        // byte-array setter rejects, is reported as the transform error.
                        field.store(bout,null);
                        byte[] tmpArray=bout.toByteArray();
                        setOptions(tmpArray);
                }catch(Exception e){
                        throw new InvalidContentException("CxnetParser: Error - Option transform failure while setting a Properties object....");
                }
        }

        public void setData() throws InvalidContentException{
                // Clears Data, sets Dl to 0 and resets the offset, so no Data bytes are written.
                mFieldReadLen[13]=0;
                setDl(0);
                _offsetOfData=0;
        }

        public void setData(byte[] field) throws InvalidContentException{
                // Copies Data, encrypting first when CryptoID is 1, and sets Dl to the stored
                // length, which under encryption is the encrypted length.
                if(field.length>DL_MAX)
                        throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

                int cryptoID;
                try{
                        cryptoID=getCryptoID();
                }catch(Exception e){
                        throw new InvalidContentException(e.getMessage());
                }
                if(cryptoID==1){
                        IdeaSolar encryptObj=new IdeaSolar();
                        byte[] encryptField=encryptObj.encryptSolar(field,0);
                        if(encryptField.length>DL_MAX)
                                throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

                        if(mFieldBuf[13]==null||mFieldBuf[13].length<encryptField.length)
                                mFieldBuf[13]=new byte[encryptField.length];
                        System.arraycopy(encryptField,0,mFieldBuf[13],0,encryptField.length);
                        mFieldReadLen[13]=encryptField.length;
                        setDl(mFieldReadLen[13]);
                        _offsetOfData=0;

                }else{
                        if(mFieldBuf[13]==null||mFieldBuf[13].length<field.length)
                                mFieldBuf[13]=new byte[field.length];
                        System.arraycopy(field,0,mFieldBuf[13],0,field.length);
                        mFieldReadLen[13]=field.length;
                        setDl(mFieldReadLen[13]);
                        _offsetOfData=0;
                }
        }

        public void setData(byte[] field,int offset, int length) throws InvalidContentException{
                // With encryption, only the length bytes from offset are encrypted into a new
                // buffer with offset 0. Without it, the caller's array becomes the Data buffer, so
                // it must stay unchanged until the packet is written or copied.
                if(length>DL_MAX)
                        throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

                int cryptoID;
                try{
                        cryptoID=getCryptoID();
                }catch(Exception e){
                        throw new InvalidContentException(e.getMessage());
                }
                if(cryptoID==1){
                        IdeaSolar encryptObj=new IdeaSolar();
                        byte[] encryptField=encryptObj.encryptSolar(field,offset,length);
                        if(encryptField.length>DL_MAX)
                                throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

                        if(mFieldBuf[13]==null||mFieldBuf[13].length<encryptField.length)
                                mFieldBuf[13]=new byte[encryptField.length];
                        System.arraycopy(encryptField,0,mFieldBuf[13],0,encryptField.length);
                        mFieldReadLen[13]=encryptField.length;
                        setDl(mFieldReadLen[13]);
                        _offsetOfData=0;
                }else{
                        // keep the caller's array; the offset is applied when writing
                        mFieldBuf[13]=field;
                        mFieldReadLen[13]=length;
                        setDl(mFieldReadLen[13]);
                        _offsetOfData=offset;
                }
        }

        public void setOrgData(byte[] field,int length) throws InvalidContentException{
                // Stores the first length bytes as they are, without encryption, and resets the
                // offset to 0.
                if(length>field.length)
                        throw new InvalidContentException("CxnetParser: Error - Data field's length is short than length....");
                if(length>DL_MAX)
                        throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a byte array....");

                if(mFieldBuf[13]==null||mFieldBuf[13].length<length)
                        mFieldBuf[13]=new byte[length];
                System.arraycopy(field,0,mFieldBuf[13],0,length);
                mFieldReadLen[13]=length;
                setDl(mFieldReadLen[13]);
                _offsetOfData=0;
        }

        public void setData(int field) throws InvalidContentException{
                if(field<Integer.MIN_VALUE||field>Integer.MAX_VALUE)
                        throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a int....");
                int tmpLen=4;
                // Stored as 4 bytes through CXSUtil.int2byte() and then passed to setData(byte[]),
                // so encryption applies.
                byte[] tmpArray=CXSUtil.int2byte(field,tmpLen);
                setData(tmpArray);
        }

        public void setData(long field) throws InvalidContentException{
                int tmpLen=8;
                byte[] tmpArray=CXSUtil.long2byte(field,tmpLen);
                setData(tmpArray);
        }

        public void setData(String field) throws InvalidContentException{
                // This check counts characters; setData(byte[]) then checks the UTF-8 byte count,
                // which can be larger.
                if(field.length()>DL_MAX)
                        throw new InvalidContentException("CxnetParser: Error - Data field overflows while setting a String....");
                byte[] tmpArray;
                try{
                        tmpArray=field.getBytes("UTF-8");
                }catch(UnsupportedEncodingException e){
                        tmpArray=field.getBytes();
                }
                setData(tmpArray);
        }

        public void setData(Properties field) throws InvalidContentException{
                try{
                        // Serialises the properties with Properties.store() and sets the bytes as
                        // Data; any failure is reported as the data transform error.
                        ByteArrayOutputStream bout=new ByteArrayOutputStream();
                        field.store(bout,null);
                        field.store(bout,null);
                        byte[] tmpArray=bout.toByteArray();
                        setData(tmpArray);
                }catch(Exception e){
                        throw new InvalidContentException("CxnetParser: Error - Data transform failure while setting a Properties object....");
                }
        }

        public void setAll(int ver, int svID, int actID, int cypID, byte[] from, byte[] to) throws InvalidContentException{
                // Sets name, the ServerID and Direction defaults, version, the three IDs, the From
                // list and To in one call. Options, Data and Dl are not touched, and Hl changes
                // only if Options were already set, so setOptions() and setData() must still
                // follow before allSet() passes.
                setName(65);
                setVersion(ver);
                setServiceID(svID);
                setActionID(actID);
                setCryptoID(cypID);
                setFrom(from);
                setTo(to);
        }

// Get Method
        public int getName() throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                // Each fixed-field getter returns a value only when the field holds its full
                // length; otherwise getField() throws the matching exception.
                return getField(0);
        }

        public int getVersion() throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getField(1);
        }

        public int getHl() throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getField(2);
        }

        public int getFl(){
                // Falls back to 16 when Fl is not fully set, rather than throwing.
                return (mFieldReadLen[3]==mFieldLEN[3]?CXSUtil.byte2int(mFieldBuf[3]):16);
        }

        public int getDir(){
                // Falls back to direction 0 when the field is not fully set.
                return (mFieldReadLen[4]==mFieldLEN[4]?CXSUtil.byte2int(mFieldBuf[4]):0);
        }

        public int getDl() throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getField(5);
        }

        public int getServiceID() throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getField(6);
        }

        public int getActionID() throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getField(7);
        }

        public int getCryptoID() throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getField(8);
        }

        public String getServerID(){
                // Falls back to "**", the value setName() stores, when the field does not hold 2
                // bytes; decodes with the platform charset.
                return (mFieldReadLen[9]==2?new String(mFieldBuf[9]):"**");
        }

        public byte[] getFrom() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                // Returns the internal buffer itself, not a copy. A reused buffer can be longer
                // than Fl, so getNumberOfFroms() and getFrom(int) give exact entries.
                checkValid(11);
                return mFieldBuf[11];
        }

        public String getStgFrom() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                // The whole buffer is passed for conversion, including any bytes beyond Fl.
                return CXSRandom.bytes2String(getFrom());
        }

        public byte[] getFrom(int index) throws HasNotSetException,EndOfStreamException,LengthMismatchException{
                checkValid(11);

                // Example: index 1 needs at least 32 stored bytes and returns a copy of bytes 16
                // to 31.
                if(mFieldReadLen[11]<(index+1)*16)
                        throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");
                byte[] tmpArray=new byte[16];
                System.arraycopy(mFieldBuf[11],index*16,tmpArray,0,tmpArray.length);
                return tmpArray;
        }

        public String getStgFrom(int index) throws HasNotSetException, EndOfStreamException, LengthMismatchException {
                // Same bounds as getFrom(int), with the 16-byte entry converted by
                // CXSRandom.bytes2String().
                checkValid(11);

                if(mFieldReadLen[11]<(index+1)*16)
                        throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");
                byte[] tmpArray=new byte[16];
                System.arraycopy(mFieldBuf[11],index*16,tmpArray,0,tmpArray.length);

                return CXSRandom.bytes2String(tmpArray);
        }

        public int getNumberOfFroms() throws HasNotSetException, EndOfStreamException, LengthMismatchException {
                checkValid(11);

                // The From length must equal Fl and be a multiple of 16; 48 bytes give 3 entries.
                if(mFieldReadLen[11]!=CXSUtil.byte2int(mFieldBuf[3])||(mFieldReadLen[11]%16!=0))
                        throw new LengthMismatchException("CxnetParser: Error - From field is not read completely....");

                return mFieldReadLen[11]/16;
        }

        public byte[] getTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                checkValid(10);

                // Returns the internal 8-byte buffer, not a copy.
                if(mFieldReadLen[10]!=8)
                        throw new LengthMismatchException("CxnetParser: Error - To field is not read completely....");
                return mFieldBuf[10];
        }

        public String getStgTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                long tmpVal=CXSUtil.byte2long(getTo());
                // Inverse of setTo(String): 0 becomes the 32-zero string, any other value its
                // decimal text.
                return (tmpVal==0?"00000000000000000000000000000000":Long.toString(tmpVal));
        }

        public long getLngTo() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                return CXSUtil.byte2long(getTo());
        }

        /**
         * Computed from Hl and the stored From length rather than from the Fl value. Example: Hl
         * 75 and 32 From bytes give 16, which must match the stored options length; a result of 0
         * or less returns 0 without checking Options.
         */
        public int getOl() throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                // options length = hl - fl - 27
                int tmpLen=CXSUtil.byte2int(mFieldBuf[2])-mFieldReadLen[11]-27;
                if(tmpLen>0){
                        checkValid(12);
                        if(mFieldReadLen[12]!=tmpLen)
                                throw new LengthMismatchException("CxnetParser: Error - Options field is not read completely....");
                }else{
                        tmpLen=0;
                }
                return tmpLen;
        }

        /**
         * With CryptoID 1, decrypts getOl() bytes into a new array; otherwise returns the internal
         * options buffer, which may be longer than getOl(). Returns null when there are no
         * options, and a CryptoID that cannot be read is reported as EndOfStreamException.
         */
        public byte[] getOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                byte[] bs;
                int tmpLen=getOl();
                if(tmpLen>0){
                        int cryptoID;
                        try{
                                cryptoID=getCryptoID();
                        }catch(Exception e){
                                throw new EndOfStreamException(e.getMessage());
                        }
                        if(cryptoID==1){
                                IdeaSolar encryptObj=new IdeaSolar();
                        bs=encryptObj.decryptSolar(mFieldBuf[12],0,tmpLen);
                        }else{
                                bs=mFieldBuf[12];
                        }
                }else{
                        bs=null;
                }

                return bs;
        }

        public byte[] getOrgOptions() throws Exception {
                byte[] bs;
                // Same length check as getOl(), but returns the stored bytes without decryption,
                // in the form setOrgOptions() accepts.
                int tmpLen=CXSUtil.byte2int(mFieldBuf[2])-mFieldReadLen[11]-27;
                if(tmpLen>0){
                        checkValid(12);
                        if(mFieldReadLen[12]!=tmpLen)
                                throw new LengthMismatchException("CxnetParser: Error - Options field is not read completely....");
                        bs=mFieldBuf[12];
                }else{
                        bs=null;
                }
                return bs;
        }

        public int getIntOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                byte[] field=getOptions();
                // No options gives 0 instead of an exception.
                if(field==null)
                        return 0;
                else
                        return CXSUtil.byte2int(field);
        }

        public long getLngOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                byte[] field=getOptions();
                if(field==null)
                        return 0;
                else
                        return CXSUtil.byte2long(field);
        }

        public String getStgOptions() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                // Decodes exactly mFieldReadLen[12] bytes as UTF-8, ignoring slack at the end of a
                // reused buffer; if that fails, the whole array is decoded with the default
                // charset.
                byte[] field=getOptions();
                if(field==null)
                        return null;
                else{
                        try{
                                return new String(field,0,mFieldReadLen[12],"UTF-8");
                        }catch(Exception e){
                                return new String(field);
                        }
                }
        }

        public String getServerIDFromOptions() throws InvalidContentException,EndOfStreamException,HasNotSetException,LengthMismatchException{
                // Each of these getters reads one key from the options parsed as Properties; with
                // no options getPropOptions() returns null, so the call throws
                // NullPointerException.
                return getPropOptions().getProperty("CX_SERVERID");
        }

        public String getIPFromOptions() throws InvalidContentException,EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getPropOptions().getProperty("CX_IP");
        }

        public String getUserFromOptions() throws InvalidContentException,EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getPropOptions().getProperty("CX_UNAME");
        }

        public String getSubjectFromOptions() throws InvalidContentException,EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getPropOptions().getProperty("CX_MSUBJECT");
        }

        public String getPassFromOptions() throws InvalidContentException,EndOfStreamException,HasNotSetException,LengthMismatchException{
                return getPropOptions().getProperty("CX_PASSWD");
        }

        public Properties getPropOptions() throws EndOfStreamException,InvalidContentException, HasNotSetException, LengthMismatchException {
                Properties retProp;
                // Parses the first mFieldReadLen[12] option bytes in Properties.load() format,
                // after decryption when CryptoID is 1, and returns null when there are no options.
                byte[] field=getOptions();
                if(field==null)
                        retProp=null;
                else{
                        try{
                                ByteArrayInputStream bin=new ByteArrayInputStream(field,0,mFieldReadLen[12]);
                                retProp=new Properties();
                                retProp.load(bin);
                        }catch(Exception e){
                                throw new InvalidContentException("CxnetParser: Error - Option transform failure while getting a Properties object....");
                        }
                }
                return retProp;
        }

        public byte[] getData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                byte[] bs;
                // Data must hold exactly Dl bytes. With CryptoID 1 it is decrypted from
                // _offsetOfData into a new array; otherwise the stored buffer is returned as is,
                // so callers apply getOffsetOfData() and Dl themselves. Dl 0 returns null.
                int tmpLen=CXSUtil.byte2int(mFieldBuf[5]);
                if(tmpLen>0){
                        checkValid(13);
                        if(mFieldReadLen[13]!=tmpLen)
                                throw new LengthMismatchException("CxnetParser: Error - Data field is not read completely....");
                        int cryptoID;
                        try{
                                cryptoID=getCryptoID();
                        }catch(Exception e){
                                throw new EndOfStreamException(e.getMessage());
                        }
                        if(cryptoID==1){
                                IdeaSolar encryptObj=new IdeaSolar();
                                bs=encryptObj.decryptSolar(mFieldBuf[13],_offsetOfData,tmpLen);
                        }else{
                                bs=mFieldBuf[13];
                        }
                }else{
                        bs=null;
                }
                return bs;
        }

        public byte[] getOrgData(){
                // Raw Data buffer with no checks or decryption; it may be the caller's array from
                // setData(byte[],int,int), and it is null before any Data is set.
                return mFieldBuf[13];
        }

        public int getOffsetOfData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                // Returns the Data offset once Data holds exactly Dl bytes, including Dl 0 after
                // setData(); -1 is returned only if Dl decodes as negative.
                int tmpLen=CXSUtil.byte2int(mFieldBuf[5]);
                if(tmpLen>=0){
                        checkValid(13);
                        if(mFieldReadLen[13]!=tmpLen)
                                throw new LengthMismatchException("CxnetParser: Error - Data field is not read completely....");
                        else
                                return _offsetOfData;
                }else{
                        return -1;
                }
        }

        public int getIntData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                byte[] field=getData();
                // No Data gives 0 instead of an exception.
                if(field==null)
                        return 0;
                else
                        return CXSUtil.byte2int(field);
        }

        public long getLngData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                byte[] field=getData();
                if(field==null)
                        return 0;
                else
                        return CXSUtil.byte2long(field);
        }

        public String getStgData() throws EndOfStreamException, HasNotSetException, LengthMismatchException {
                // Decodes mFieldReadLen[13] bytes from _offsetOfData as UTF-8, the slice that
                // setData(byte[],int,int) recorded.
                byte[] field=getData();
                if(field==null)
                        return null;
                else{
                        try{
                                return new String(field,_offsetOfData,mFieldReadLen[13],"UTF-8");
                        }catch(Exception e){
                                return new String(field);
                        }
                }
        }

        public Properties getPropData() throws EndOfStreamException, InvalidContentException, HasNotSetException, LengthMismatchException {
                Properties retProp;
                // Parses mFieldReadLen[13] bytes from _offsetOfData in Properties.load() format
                // and returns null when there is no Data.
                byte[] field=getData();
                if(field==null)
                        retProp=null;
                else{
                        try{
                                ByteArrayInputStream bin=new ByteArrayInputStream(field,_offsetOfData,mFieldReadLen[13]);
                                retProp=new Properties();
                                retProp.load(bin);
                        }catch(Exception e){
                                throw new InvalidContentException("CxnetParser: Error - Data transform failure while getting a Properties object....");
                        }
                }
                return retProp;
        }

// Get Method(s)
        public byte[] getAllValue() throws HasNotSetException,Exception{
                        // After allSet() passes, every read length is 0 or more, so their sum is
                        // the packet size. Example: 27 header bytes, 16 From, 0 Options and 10
                        // Data give 53 bytes.
                        if(!allSet()){
                                throw new HasNotSetException("CxnetParser: Error - some of the fields are not read or set successfully....");
                        }

                        int len=0;
                        int i;
                        for(i=0;i<mFieldLEN.length;i++){
                                len+=mFieldReadLen[i];
                        }
                        // Caps the total at DL_MAX + 32767 = 1056767 bytes, the largest Data plus
                        // the largest Hl.
                        if(len>=DL_MAX+32767)
                                throw new Exception("CxnetParser: Error - all fields length is invalid....");

                        byte[] buf=new byte[len];

                        int offset=0;
                        for(i=0;i<mFieldLEN.length;i++){
                                if(mFieldReadLen[i]>0){
                                        // as in WriteBasic, the data starts at _offsetOfData
                                        System.arraycopy(mFieldBuf[i],i<13?0:_offsetOfData,buf,offset,mFieldReadLen[i]);
                                }
                                // The offset advances by each field's count, 0 for empty fields,
                                // so later fields land in wire order.
                                offset+=mFieldReadLen[i];
                        }
                        return buf;
        }

//         Test Method
        public void printAllLength(){
                // Prints every field's stored byte count to standard output, -100 for fields not
                // set.
                System.out.println("\n++++++++field length+++++++++");
                System.out.println("Name:      "+mFieldReadLen[0]);
                System.out.println("Version:   "+mFieldReadLen[1]);
                System.out.println("Hl:        "+mFieldReadLen[2]);
                System.out.println("Fl:        "+mFieldReadLen[3]);
                System.out.println("Dir:       "+mFieldReadLen[4]);
                System.out.println("Dl:        "+mFieldReadLen[5]);
                System.out.println("ServiceID: "+mFieldReadLen[6]);
                System.out.println("ActionID:  "+mFieldReadLen[7]);
                System.out.println("CryptoID:  "+mFieldReadLen[8]);
                System.out.println("ServerID:  "+mFieldReadLen[9]);
                System.out.println("To:        "+mFieldReadLen[10]);
                System.out.println("Froms:      "+mFieldReadLen[11]);
                System.out.println("Options:   "+mFieldReadLen[12]);
                System.out.println("Data:      "+mFieldReadLen[13]);
        }

        public void printAllValue(){
                // Prints decoded field values; From entries come from getNumberOfFroms(), and when
                // From is inconsistent the exception text is printed in place of the list.
                System.out.println("\n++++++++field value++++++++++");
                System.out.println("Name:      "+CXSUtil.byte2int(mFieldBuf[0]));
                System.out.println("Version:   "+CXSUtil.byte2int(mFieldBuf[1]));
                System.out.println("Hl:        "+CXSUtil.byte2int(mFieldBuf[2]));
                System.out.println("Fl:        "+CXSUtil.byte2int(mFieldBuf[3]));
                System.out.println("Dir:        "+CXSUtil.byte2int(mFieldBuf[4]));
                System.out.println("Dl:        "+CXSUtil.byte2int(mFieldBuf[5]));
                System.out.println("ServiceID: "+CXSUtil.byte2int(mFieldBuf[6]));
                System.out.println("ActionID:  "+CXSUtil.byte2int(mFieldBuf[7]));
                System.out.println("CryptoID:  "+CXSUtil.byte2int(mFieldBuf[8]));
                System.out.println("ServerID:  "+new String(mFieldBuf[9]));
                System.out.println("To:        "+CXSUtil.byte2long(mFieldBuf[10]));

                System.out.print("Froms:      ");
                try{
                        int count=getNumberOfFroms();
                        for(int i=0;i<count;i++){
                                System.out.print(","+getStgFrom(i));
                        }
                }catch(Exception e){
                        System.out.println(e.toString());
                }
                System.out.println();

                try{
                        // Options are printed as text only when some bytes are stored.
                        if(mFieldReadLen[12]>0)
                                System.out.println("Options:  "+getStgOptions());
                                        

                }catch(Exception e){
                        e.printStackTrace();
                }
        }

        /**
         * Copies the field arrays 0 to 11, the Options buffer when it holds bytes, and both length
         * arrays, so setters on the copy leave the original's header and From alone. The Data
         * buffer, an Options buffer holding no bytes, and the UDP packet and buffer stay shared,
         * so setData() on either object can write into the shared array when it is large enough.
         */
        @Override
        public Object clone(){
                try {
                        CxnetParser cp=(CxnetParser)super.clone();

                        cp.mFieldBuf=mFieldBuf.clone();

                        for (int i=0;i<12;i++){
                                if(mFieldBuf[i]!=null)
                                cp.mFieldBuf[i]=mFieldBuf[i].clone();
                        }
                        if(mFieldReadLen[12]>0&&mFieldBuf[12]!=null){
                                cp.mFieldBuf[12]=mFieldBuf[12].clone();
                        }

                        cp.mFieldReadLen=mFieldReadLen.clone();
                        cp.mFieldLEN=mFieldLEN.clone();

                        return cp;
                }
                catch (CloneNotSupportedException e) {
                        // super.clone() does not fail here because the class implements Cloneable.
                        throw new InternalError(e.toString());
                }
        }

        /**
         * Encodes value into the field's existing buffer through CXSUtil.int2byte() and marks the
         * field as holding its full length.
         */
        private void setField(int index, int value){
                CXSUtil.int2byte(mFieldBuf[index],value);
                mFieldReadLen[index]=mFieldLEN[index];
        }

        /**
         * Rejects only the two markers, -1 for end of stream and -100 for not set; any other count
         * passes, so callers compare lengths themselves.
         */
        private void checkValid(int index) throws EndOfStreamException,HasNotSetException{
                if(mFieldReadLen[index]==-1){
                        throw new EndOfStreamException("CxnetParser: Error - end of stream while reading ["+index+"] field");
                }else if(mFieldReadLen[index]==-100){
                        throw new HasNotSetException("CxnetParser: Error - ["+index+"] field has not been set yet....");
                }
        }

        /**
         * Decodes a fixed field only when it holds exactly its length; otherwise the marker or the
         * short count picks the exception.
         */
        private int getField(int index) throws EndOfStreamException,HasNotSetException,LengthMismatchException{
                if(mFieldReadLen[index]==mFieldLEN[index]){
                        return CXSUtil.byte2int(mFieldBuf[index]);
                }
                else if(mFieldReadLen[index]==-1){
                        throw new EndOfStreamException("CxnetParser: Error - end of stream while reading ["+index+"] field");
                }
                else if(mFieldReadLen[index]==-100){
                        throw new HasNotSetException("CxnetParser: Error - ["+index+"] field has not been set yet....");
                }
                else{
                        throw new LengthMismatchException("CxnetParser: Error - ["+index+"] field is not read completely....");
                }
        }

        /**
         * Starts with fixed buffers allocated, no variable buffers and every field marked as not
         * set, so a read or the setters must run before anything can be written.
         */
        public CxnetParser(){
                init(true);
        }

}
