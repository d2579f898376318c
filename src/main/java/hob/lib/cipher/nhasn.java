/*
 * Encodes a non-negative int as big-endian groups of seven bits, with the high bit 0x80 set on
 * every byte except the last, and decodes such a byte sequence back into an int.
 */
package hob.lib.cipher;

public class nhasn {

  //-----------------------------------------------------------------------------

  public static byte[] m_int_to_nhasn(int lm_int) {

    // Groups are written backwards from the end of an eight-byte scratch buffer. The first group
    // written is the lowest one and gets no 0x80, so it ends the sequence. Example: 300 gives
    // 0x2C, then 300 >> 7 = 2 gives 0x82, so the result is {0x82, 0x2C}.
    int lmi_i = 8;
    byte[] lmi_byte = new byte[lmi_i];

    int lmi_bool = 0x00;
    int lmi_result_len = 0;

    do {
      --lmi_i;
      lmi_byte[lmi_i] = (byte) (lmi_bool | (lm_int & 0x7f) );
      lmi_result_len ++;

      // next byte
      lm_int >>= 7;
      lmi_bool = 0x80;

    } while (lm_int != 0);

    byte[] lm_result = new byte[lmi_result_len];
    for (int lmi = 0; lmi < lm_result.length; lmi ++) {
      lm_result[lmi] = lmi_byte[lmi_i + lmi];
    }

    return lm_result;
  }

  //-----------------------------------------------------------------------------
  // m_nhasn_to_int (byte[] lm_nhasn_array)
  //
  public static int m_nhasn_to_int(byte[] lm_nhasn_array) {
    int lm_result = 0x00000000;

    try {
      for (int lmi = 0; lmi < lm_nhasn_array.length; lmi ++ ) {
        lm_result <<= 7;
        lm_result |= lm_nhasn_array[lmi] & 0x7f;

        // detect last sequence
        if (lm_nhasn_array[lmi] >= 0 ) {
          break;
        }
      }

    } catch (Throwable e) {
      // return 0
    }

    return lm_result;
  }

}
