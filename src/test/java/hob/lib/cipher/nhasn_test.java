package hob.lib.cipher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class nhasn_test {

  @Test
  void int_to_nhasn_and_back() {
    assertArrayEquals(new byte[] { 0x05 }, nhasn.m_int_to_nhasn(5));
    // 300 = 0b10_0101100: high bit on every byte but the last
    assertArrayEquals(new byte[] { (byte) 0x82, 0x2c }, nhasn.m_int_to_nhasn(300));
    // Seven bits per byte: (0x02 << 7) + 0x2c = 256 + 44 = 300.
    assertEquals(300, nhasn.m_nhasn_to_int(new byte[] { (byte) 0x82, 0x2c }));
    assertEquals(0x12345678, nhasn.m_nhasn_to_int(nhasn.m_int_to_nhasn(0x12345678)));
    // the last byte ends the value, whatever follows
    assertEquals(5, nhasn.m_nhasn_to_int(new byte[] { 0x05, 0x7f }));
  }
}
