package com.prisaza.util;

public final class Version {
  /**
   * The numeric form is computed once here so comparisons through the instance lt only parse the
   * other string.
   */
  public Version (String strVer) {
    StrVer = strVer;
    LongVer = str2long (StrVer);
    }

  public static boolean lt (String strVer, String comp) {
    long sv = str2long (strVer);
    long v = str2long (comp);
    return sv < v;
    }

  public boolean lt (String comp) {
    long v = str2long (comp);
    return LongVer < v;
    }

  public String toString () { return StrVer; }

  private static long str2long (String strVer) {
    long longVer = 0L;
    if ( strVer != null ) {
      String [] t = strVer.split ("\\.");
      int maxq = t.length;
      if ( 4 < maxq )
        maxq = 4;
      for ( int i = 0; i < maxq; ) {
        // k is 6, 4, 2, 0 for parts 0 to 3, so q is 10^k; i is incremented here, hence t[i-1]
        // below.
        int k = 2 * (3 - i++);
        int q = 1;
        while ( k-- > 0 )
          q *= 10;
        int v;
        try {
          v = Integer.parseInt (t[i-1]);
          }
        catch ( Exception e ) {
          v = 0;
          }
        longVer += v * q;
        }
      }
    return longVer;
    }

  private String StrVer = "";
  private long LongVer;
  }
