/*
 * Reads JVM system properties once, from the static initializer, and records the results in static
 * flags: operating system family and Windows release, processor architecture, JVM vendor, a packed
 * JVM version number and the line separator. init_os runs first and hands Windows release
 * detection to init_windows_version, and the line separator fallback then relies on the flags it
 * set. The public is_os_ methods only read these flags, and the detection code only ever sets
 * flags to true. version_string2int is shared by the JVM and Windows version parsing.
 */
package hob.lib.os;

import java.util.StringTokenizer;

public class c_system {

  //============================================================================

  private static String STR_C = "c_system";

  //============================================================================

  private static boolean bo_os_windows;
  /**
   * Packed Windows version: the top three parts of the packed os.version sit in the low 24 bits,
   * and the high byte holds 2 for NT-based releases or 1 otherwise.
   */
  private static int     im_os_windows_version;

  private static boolean bo_os_windows9x;
  private static boolean bo_os_windowsnt4;
  private static boolean bo_os_windowsxp;
  private static boolean bo_os_windows2k;
  private static boolean bo_os_windowssrv2003;
  private static boolean bo_os_windowsvista;
  private static boolean bo_os_windowswin7;
  /**
   * Set for NT 4 and for any release from 5.0 up. The vista flag additionally requires 6.0 or
   * later.
   */
  private static boolean bo_os_windows_ntbased;
  private static boolean bo_os_windows_vistabased;

  /**
   * Set for every recognised Unix name, Linux and FreeBSD included, alongside the specific flag.
   * Mac detection does not set it.
   */
  private static boolean bos_os_unix;
  private static boolean bos_os_linux;
  private static boolean bos_os_mac;

  private static boolean bos_os_sun_solaris;
  private static boolean bos_os_hpux;
  private static boolean bos_os_aix;
  private static boolean bos_os_freebsd;

  private static boolean bos_arch_x86;
  private static boolean bos_arch_x64;
  private static boolean bos_arch_ia64;
  private static boolean bos_arch_ppc;
  private static boolean bos_arch_ppc64;
  private static boolean bos_arch_sparc;
  private static boolean bos_arch_sparc64;
  private static boolean bos_arch_parisc;
  private static boolean bos_arch_parisc64;

  private static boolean bo_jvm_sun;
  private static boolean bo_jvm_oracle;
  private static boolean bo_jvm_ms;
  private static boolean bo_jvm_apple;

  private static String strs_jvm_vendor;
  private static String strs_jvm_version;
  /**
   * The java.version property packed by version_string2int, one byte per dotted part.
   */
  private static int    ims_jvm_version;
  private static String strs_jvm_name;
  private static String strs_jvm_arch;
  private static String strs_jvm_arch_model;
  private static String strs_line_separator;

  //============================================================================
  // Static initializer
  //
  static {
    // Runs when the class is first initialised, so every query method sees filled flags.
    init ();
  }

  //----------------------------------------------------------------------------

  public static void init() {

    // OS detection must come before the line separator block, whose fallback reads is_os_windows
    // and is_os_mac.
    init_os ();
    init_jvm_vendor ();

    strs_jvm_version = System.getProperty ("java.version");
    ims_jvm_version = version_string2int (strs_jvm_version);
    strs_jvm_name       = System.getProperty ("java.vm.name");
    strs_jvm_arch       = System.getProperty ("os.arch");
    // May be null where the JVM does not define this property; init_os checks for that before
    // using it.
    strs_jvm_arch_model = System.getProperty ("sun.arch.data.model");

    // set strs_line_separator
    {
      String lm_line_separator = System.getProperty("line.separator");
      // The OS-based default is used only when the property is absent.
      if (lm_line_separator == null)
        if      (is_os_windows()) lm_line_separator = "\r\n";
        else if (is_os_mac())     lm_line_separator = "\r";
        else                      lm_line_separator = "\n";
      strs_line_separator = lm_line_separator;
    }

  }

  //----------------------------------------------------------------------------

  public static int version_string2int (String lm_s) {
          StringTokenizer lm_st;
          int lm_retval = 0;
          int lmi_j = 24;
          String lm_t;
          int lm_i;
          // Each token fills the next byte from the top, so at most four parts are used: after the
          // fourth, lmi_j drops to -8 and the loop stops. Example: "6.1" gives 6 << 24 | 1 << 16 =
          // 0x06010000, and "2.10.0-b7" gives 0x020A0000 because the last token fails to parse.
          lm_st = new StringTokenizer (lm_s, "._-");
          while (lmi_j >= 0 && lm_st.hasMoreElements()) {
            lm_t = lm_st.nextToken();
            try {
              lm_i = Integer.parseInt(lm_t);
            } catch (Exception e) {
                  System.out.println (STR_C + "version_string2int" + "unexpected format " + lm_s + e + 2);
                  // A non-numeric token still consumes its byte slot, so later parts keep their
                  // positions.
                  lmi_j -= 8;
                  continue;
            }
            if (lm_i < 0) lm_i = 0;
            // Each part is clamped to one byte, so "1.300" packs as 0x01FF0000.
            if (lm_i > 255) lm_i = 255;
            lm_retval |= lm_i << lmi_j;
            lmi_j -= 8;
          }
          return (lm_retval);
  }

  //----------------------------------------------------------------------------
  // is_os_recognizable()
  // is_os_windows()
  // is_os_linux()
  // is_os_unix()
  // is_os_mac()
  public static boolean is_os_recognizable() {
          // True when any family flag is set, including for SCO and IRIX, which set only
          // bos_os_unix.
          if (    bo_os_windows || bos_os_unix
               || bos_os_linux  || bos_os_mac
               || bos_os_sun_solaris || bos_os_hpux
               || bos_os_aix || bos_os_freebsd)
            return true;
          return false;
  }

  public static boolean is_os_windows() {
          return (bo_os_windows);
  }

  public static boolean is_os_linux() {
          return (bos_os_linux);
  }

  public static boolean is_os_unix() {
          return (bos_os_unix);
  }

  public static boolean is_os_mac() {
          return (bos_os_mac);
  }

  //----------------------------------------------------------------------------
  // init_jvm_vendor ()
  //
  private static void init_jvm_vendor () {
          strs_jvm_vendor = System.getProperty ("java.vendor");
          // Checks run in order, so at most one vendor flag is set, and an unlisted or missing
          // vendor leaves all four false. Names match case-sensitively, with a following space
          // allowed for Sun, Microsoft and Apple.
          if (strs_jvm_vendor != null) {
            if (strs_jvm_vendor.equals ("Oracle Corporation")) {
              bo_jvm_oracle = true;
            } else {
              if ((strs_jvm_vendor.equals ("Sun")) || (strs_jvm_vendor.startsWith ("Sun "))) {
                bo_jvm_sun = true;
              } else {
                if (   (strs_jvm_vendor.equals ("Microsoft"))
                    || (strs_jvm_vendor.startsWith ("Microsoft ")) ) {
                  bo_jvm_ms = true;
                } else {
                  if (   (strs_jvm_vendor.equals ("Apple"))
                      || (strs_jvm_vendor.startsWith ("Apple ")) ) {
                    bo_jvm_apple = true;
                  }
                }
              }
            }
          }
  }

  //----------------------------------------------------------------------------
  // init_os ()
  //
  private static void init_os () {

    // ---------------------------------------------------------------------------------------------
    // search arch
    // ---------------------------------------------------------------------------------------------
    //check for some OS archs
    String arch =
      System.getProperty ("os.arch").toLowerCase ();
    // The data model is "32" or "64" where defined. It refines the architecture for x86-64,
    // PowerPC and PA-RISC names.
    String archmodel =
      System.getProperty ("sun.arch.data.model");

    if (    arch.equals ("x86") || arch.equals ("i86pc")
         || arch.equals ("i386") || arch.equals ("i486")
         || arch.equals ("i586") || arch.equals ("i686")
         || arch.equals ("pentium") || arch.equals ("ia32")) {
                  bos_arch_x86 = true;
    } else if (arch.equals ("x64") || arch.equals ("x86_64") || arch.equals ("amd64")) {
                  // A 64-bit processor name is classed as x86 when the JVM's data model is 32-bit.
                  if (archmodel != null && archmodel.equals ("32")) {
                    // 64 bit OS but 32 bit data model
                    bos_arch_x86 = true;
                  } else {
                    bos_arch_x64 = true;
                  }
    } else if (arch.equals ("ia64") || arch.equals ("ia64n")) {
                  bos_arch_ia64 = true;
    } else if (arch.equals ("sparc")) {
                  bos_arch_sparc = true;
    } else if (arch.equals ("sparc64")) {
                  bos_arch_sparc64 = true;
    } else if (arch.equals("powerpc")
               || arch.equals ("ppc")
               || arch.equals ("power")
               || arch.equals ("power_rs")) {

                  if (archmodel != null && archmodel.equals ("64")) {   // archmodel == 64bit ? ppc64 : ppc32
                    bos_arch_ppc64 = true;
                  } else {
                    bos_arch_ppc = true;
                  }
    } else if (arch.equals ("ppc64")) {
                  bos_arch_ppc64 = true;
    } else if (arch.startsWith ("pa-risc") || arch.startsWith ("pa_risc")) {
                  // When the data model is known, "64" decides; without one, a name ending in w
                  // counts as 64-bit.
                  if (archmodel != null                               // archmodel != 64bit ? pa_risc32 : pa_risc64
                      ? archmodel.equals ("64") : arch.endsWith ("w")) {
                    bos_arch_parisc64 = true;
                  } else {
                    bos_arch_parisc = true;
                  }
    }

    // ---------------------------------------------------------------------------------------------
    // search os name
    // ---------------------------------------------------------------------------------------------
    String osname =
                      System.getProperty ("os.name").toLowerCase ();

    // The OS name has been lowercased, so "Windows 7" matches through the "windows " prefix. Names
    // not listed leave every family flag false, and is_os_recognizable then returns false.
    if (osname.equals ("windows")
        || (osname.startsWith ("windows "))) {
                  bo_os_windows = true;
                  init_windows_version (osname);

    // ---------------------------------------------------------------------------------------------
    // UNIX
    // ---------------------------------------------------------------------------------------------
    } else if (osname.equals ("aix")) {              // aix
                  bos_os_unix = true;
                  bos_os_aix = true;

    } else if (osname.equals ("sunos") || osname.equals ("solaris")) {              // solaris
                  bos_os_unix = true;
                  bos_os_sun_solaris = true;

    } else if (osname.equals ("hp-ux")) {              // HP-UX
                  bos_os_unix = true;
                  bos_os_hpux = true;

    } else if (osname.equals ("sco")) {              // SCO UNIX
                  bos_os_unix = true;

    } else if (osname.equals ("irix")) {              // SGI IRIX
                  bos_os_unix = true;

    } else if (osname.equals ("freebsd")) {              // FreeBSD
                  bos_os_unix = true;
                  bos_os_freebsd = true;

    } else if (osname.equals ("linux")) {              // Linux
                  bos_os_unix  = true;
                  bos_os_linux = true;

    // ---------------------------------------------------------------------------------------------
    // OS X (Apple)
    // ---------------------------------------------------------------------------------------------
    } else if ((osname.equals ("mac")) || (osname.startsWith ("mac "))) { // Apple
                  // Matches "mac" or any name starting with "mac ", such as "mac os x"; no Unix
                  // flag is set.
                  bos_os_mac = true;
    }

    //done
  }

  //----------------------------------------------------------------------------
  // init_windows_version ()
  //
  private static void init_windows_version (String osname) {
    String osver = System.getProperty ("os.version");
    // A missing or empty version becomes 0, which falls through to the name-based default case.
    if (osver == null || osver.length() == 0) osver = "0";
    int osver_int = version_string2int (osver);
    // Thresholds are tested from the highest down, so anything at or above 6.1 sets the Windows 7
    // flag. Example: os.version "6.0" packs to 0x06000000 and sets the Vista flag.
    if      (osver_int >= 0x06010000) bo_os_windowswin7   = true;
    else if (osver_int >= 0x06000000) bo_os_windowsvista  = true;
    else if (osver_int >= 0x05020000) bo_os_windowssrv2003 = true;
    else if (osver_int >= 0x05000000) bo_os_windows2k     = true;
    else {
      switch (osver_int) {
        // Version 4.0 is shared by two families, so the OS name decides between NT 4 and the 9x
        // family.
        case 0x04000000:                              // Win95 or NT 4
          if (   osname.equals ("windows nt")
                    || osname.startsWith ("windows nt ")) {
                      bo_os_windowsnt4 = true;
          } else {
                      bo_os_windows9x = true;
          }
          break;
        case 0x040a0000:                              // Win98
        case 0x045a0000:                              // WinME
                      bo_os_windows9x = true;
          break;
        default:
          // No known version matched, so the name picks a flag and a representative version. An
          // unknown name is treated as XP's 5.1.
          if (osname.equals ("windows 95")) {
            osver_int = 0x04000000;
                      bo_os_windows9x = true;
          } else if (osname.equals ("windows 98")) {
            osver_int = 0x040a0000;
                      bo_os_windows9x = true;
          } else if (   osname.equals ("windows me")
                        || osname.startsWith ("windows millennium")) {
            osver_int = 0x045a0000;
                      bo_os_windows9x = true;
          } else if (osname.equals ("windows xp")) {
            osver_int = 0x05010000;
                      bo_os_windowsxp = true;
          } else if (osname.equals ("windows 2000")) {
            osver_int = 0x05000000;
                      bo_os_windows2k = true;
          } else if (osname.equals ("windows 2003")) {
            osver_int = 0x05020000;
                      bo_os_windowssrv2003 = true;
          } else if (   osname.equals ("windows vista")
                        || osname.equals ("windows server 2008")) {
            osver_int = 0x06000000;
                      bo_os_windowsvista = true;
          } else {
            osver_int = 0x05010000;
                      bo_os_windowsxp = true;
          }
          break;
      }
    }
    // NT 4 counts as NT-based even though its version is below 5.0.
    if (bo_os_windowsnt4 || osver_int >= 0x05000000) {
                  bo_os_windows_ntbased = true;
                  if (osver_int >= 0x06000000) bo_os_windows_vistabased = true;
    }

    // Drops the lowest byte and puts the family in the top byte. Example: 0x06010000 >>> 8 =
    // 0x060100, and adding NT-based 2 << 24 gives 0x02060100.
    im_os_windows_version =
       ((osver_int >>> 8) & 0xffffff)
      | (bo_os_windows_ntbased ? 0x02 : 0x01) << 24;
  }

}
