package com.sysalor.cxs.crypto;

public class IdeaSolar{

  private static final String mKey = new String("IDEA_KEY_PLACEHOLDER");
  IdeaCipher mIDEACipher;


  public IdeaSolar() {
    mIDEACipher = new IdeaCipher(mKey);
  }

  /**
   * Uses the version string followed by the built-in key as the cipher key.
   */
  public IdeaSolar(String versn) {
    StringBuffer vkey = new StringBuffer(versn);
    vkey.append(mKey);
    mIDEACipher = new IdeaCipher(vkey.toString());
  }

  /**
   * Encrypts the first vlen bytes of pclearText in 8-byte blocks.
   * The first block carries the 4-byte length followed by the first data bytes;
   * the last block is padded with zeros. clearOff is not used.
   * @return the encrypted data
   */
  public byte[] encryptSolar(byte[] pclearText, int clearOff, int vlen){
    int size = vlen;
    int times = (size+4)/8;
    int pad = 8-(size+4)%8;
    byte[] cipher = new byte[size+4+pad];
    byte[] clear = new byte[8];
    byte[] lendata = new byte[4];
    int2byte(lendata,size);


    if(size>4){
      for(int i=0;i<4;i++){
        clear[i]=lendata[i];
        clear[i+4]=pclearText[i];
      }

      encrypt(clear,0,cipher,0);
      for(int i=0;i<times-1;i++){
        encrypt(pclearText,i*8+4,cipher,i*8+8);
      }

      if(pad!=0){

        for(int i=0;i<8-pad;i++){
          clear[i] = pclearText[(times-1)*8+4+i];
        }
        for(int i=8-pad;i<8;i++){
          clear[i]=0;
        }

        encrypt(clear,0,cipher,times*8);
      }
    }
    else if(size==4){
      cipher = new byte[8];
      for(int i=0;i<4;i++){
        clear[i]=lendata[i];
        clear[i+4]=pclearText[i];
      }
      encrypt(clear,0,cipher,0);
    }
    else{
      cipher = new byte[8];
      for(int i=0;i<4;i++){
        clear[i]=lendata[i];
      }
      for(int i=0;i<size;i++){
        clear[4+i]=pclearText[i];
      }

      for(int i=0;i<4-size;i++){
        clear[4+size+i]=0;
      }
      encrypt(clear,0,cipher,0);
    }

    return cipher;
  }

  /**
   * Encrypts the whole of pclearText, as encryptSolar(pclearText, clearOff, pclearText.length).
   * @return the encrypted data
   */
  public byte[] encryptSolar(byte[] pclearText, int clearOff) {
    int size = pclearText.length;
    int times = (size+4)/8;
    int pad = 8-(size+4)%8;
    byte[] cipher = new byte[size+4+pad];
    byte[] clear = new byte[8];
    byte[] lendata = new byte[4];
    int2byte(lendata,size);


    if(size>4){
      for(int i=0;i<4;i++){
        clear[i]=lendata[i];
        clear[i+4]=pclearText[i];
      }

      encrypt(clear,0,cipher,0);
      for(int i=0;i<times-1;i++){
        encrypt(pclearText,i*8+4,cipher,i*8+8);
      }

      if(pad!=0){

        for(int i=0;i<8-pad;i++){
          clear[i] = pclearText[(times-1)*8+4+i];
        }
        for(int i=8-pad;i<8;i++){
          clear[i]=0;
        }

        encrypt(clear,0,cipher,times*8);
      }
    }
    else if(size==4){
      cipher = new byte[8];
      for(int i=0;i<4;i++){
        clear[i]=lendata[i];
        clear[i+4]=pclearText[i];
      }
      encrypt(clear,0,cipher,0);
    }
    else{
      cipher = new byte[8];
      for(int i=0;i<4;i++){
        clear[i]=lendata[i];
      }
      for(int i=0;i<size;i++){
        clear[4+i]=pclearText[i];
      }

      for(int i=0;i<4-size;i++){
        clear[4+size+i]=0;
      }
      encrypt(clear,0,cipher,0);
    }

    return cipher;
  }

   /**
   * Decrypts data produced by encryptSolar, using the whole remaining array length.
   * @return the decrypted text
   */
   public byte[] decryptSolar(byte[] cipherText, int cipherOff) {
       return   decryptSolar(cipherText,cipherOff,cipherText.length);
   }

   /**
   * Decrypts vlen bytes of cipherText starting at cipherOff.
   * The data length is read from the first block.
   * @return the decrypted text
   */
   public byte[] decryptSolar(byte[] cipherText, int cipherOff,int vlen) {
       int size = vlen;

       byte[] clear = new byte[8];

       mIDEACipher.decrypt(cipherText,cipherOff,clear,0);
       byte[] lendata = new byte[4];
       for(int i=0;i<4;i++){
       lendata[i] = clear[i];
       }
       int sizedata = byte2int(lendata);
       byte[] clearText = new byte[sizedata];
       int times = size/8;
      if(times<=1){
         for(int i=0;i<sizedata;i++){
         clearText[i] = clear[i+4];
         }
     }
     else{
         for(int i=0;i<4;i++){
         clearText[i] = clear[i+4];
         }

         for(int i=1;i<times-1;i++){
         mIDEACipher.decrypt(cipherText,cipherOff+i*8,clearText,(i-1)*8+4);
         }

         // the last block may be padded, so copy only the remaining data bytes
         mIDEACipher.decrypt(cipherText,cipherOff+size-8,clear,0);
         {
         int left = sizedata-(times-2)*8-4;
         for(int i=0;i<left;i++){
         clearText[(times-2)*8+4+i]=clear[i];
         }
     }
     }

   return clearText;
   }



  /**
   * Encrypts one 8-byte block.
   * @param clearText the data to be encrypted
   * @param clearOff clearText data offset
   * @param cipherText the buffer for the encrypted data
   * @param cipherOff cipherText data offset
   * @return cipherText
   */
  public byte[] encrypt(byte[] clearText, int clearOff, byte[] cipherText, int cipherOff) {
    mIDEACipher.encrypt(clearText,clearOff,cipherText,cipherOff);
    return cipherText;

  }

  /**
   * Decrypts one 8-byte block.
   * @param cipherText the data to be decrypted
   * @param cipherOff cipherText data offset
   * @param clearText the buffer for the decrypted data
   * @param clearOff clearText data offset
   */
  public void decrypt(byte[] cipherText, int cipherOff, byte[] clearText, int clearOff) {
    mIDEACipher.decrypt(cipherText,cipherOff,clearText,clearOff);
    return;
  }

  // little-endian bytes to int
  private int byte2int(byte[] b) {
  int[] aTemplate = {0x000000FF, 0x0000FF00, 0x00FF0000, 0xFF000000};
    int result =0x00000000;
    if(b==null||b.length>4)return result;
    for(int i=0;i<b.length;i++){
    result+=(b[i]<<(8*i))&aTemplate[i];
    }
    return result;
  }

  // int to little-endian bytes
  private void int2byte(byte[] b, int value){
  int[] aTemplate = {0x000000FF, 0x0000FF00, 0x00FF0000, 0xFF000000};
  if(b==null||b.length>4)return ;
  for(int i=0;i<b.length;i++){
  b[i] = (byte)((value&aTemplate[i])>>(8*i));
  }
  }


  public static void main(String[] args) {
    String clear = new String("a09812345g");
    int size = clear.length();
    byte[] cipher = new byte[size];

    byte[] clear1 = clear.getBytes();
    byte[] clear2 = new byte[size];

    IdeaSolar vtest = new IdeaSolar();

    byte[] clear3 = new byte[size];
    System.out.println("the clear text    : ");
    System.out.println(clear);
    System.out.println("clear in binary   : ");
    for (int i = 0; i < size; i++) {
      System.out.print(clear1[i] + " ");
    }
    System.out.println();

    System.out.println(" ===== begin of our own test ======");
    byte[]  testcipher= vtest.encryptSolar(clear1,0);
    System.out.println(" *** encrypt  ***");
    for (int i = 0; i < testcipher.length; i++) {
      System.out.print(testcipher[i] + " ");
    }
        System.out.println();
    System.out.println(" *** decrypted *** ");

        byte[]  aftercipher  = vtest.decryptSolar(testcipher,0);
        for (int i = 0; i < aftercipher.length; i++) {
      System.out.print(aftercipher[i] + " ");
    }
        System.out.println();
        System.out.println("decrypted in string");

        System.out.println(new String(aftercipher));



    System.out.println("===== end of our own test ====="); }
}
