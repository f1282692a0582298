package com.bralatec.atlas.sdk.library;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UUIDGenerator
{
  //---------------------------------------------------------------------------
  // Constants

  private static final String SUFFIX;

  //---------------------------------------------------------------------------
  // Static Functions

  static { 
    // Determine the 64 bit caboose/suffix 
    long csan = 0L | (Long.MIN_VALUE);
    String mac = parseMacAddress();
    if (mac != null) {
      // The MAC address is available ...
      csan |= parseLong(mac);
    } else {
      // Unable to get the MAC address, fake the node from the local IP ...
      try {
        byte[] local = InetAddress.getLocalHost().getAddress();
        // The IP fallback fills only the low 32 bits of the node field.
        csan |= local[0] << 24 & 0xFF000000L;
        csan |= local[1] << 16 & 0x00FF0000;
        csan |= local[2] << 8  & 0x0000FF00;
        csan |=  local[3]      & 0x000000FF;
      } catch (UnknownHostException noLocalHost) {
        csan |= (long)(Math.random() * Integer.MAX_VALUE);
      }
    }
    
    // THE MAC address is rarely unique, the 14 random bits help provide this ...
    csan |= (long)(Math.random() * 16383) << 48;

    // Output as a String only once (makes no sense to do this again and again) ...
    Appendable out = new StringBuilder(36);
    try {
        // The 64-bit word becomes "xxxx-xxxxxxxxxxxx", the last two UUID groups.
        out.append(toHex((short)(csan >> 48))).append('-');
        out.append(toHex((short)(csan >> 32)));
        out.append(toHex((int)csan));
    } catch (IOException ex) {
        Logger.getLogger(UUIDGenerator.class.getName()).log(Level.SEVERE, null, ex);
    }

    SUFFIX = out.toString();
  } 
  
  //---------------------------------------------------------------------------
  // Constants

  /**
   * The clock-book master controller. Protects access to the
   * last/next timestamp used to avoid duplicate timestamps.
   */
  private static final ReentrantLock timeLock = new ReentrantLock();

  /**
   * The last used time stamp in 100-nanosecond units. This value is only used to avoid
   * duplication (the last one is bumped by one if necessary).
   */
  private static long lastTime = Long.MIN_VALUE;
  
  //---------------------------------------------------------------------------
  // Static Functions
  /**
   * Generates a time based version 1 UUID.
   * 
   * @result A never repeating sequence of time stamps.
   */
  public static UUID generateUUID()
  {
      
    long time = getTime();

    Appendable out = new StringBuilder(36);
    try {
        // The order follows the UUID text form: 8-4-4 hex digits, then the 17-character suffix.
        out.append(toHex((int)(time >> 32))).append('-');
        out.append(toHex((short)(time >> 16))).append('-');
        out.append(toHex((short)time)).append('-');
        out.append(SUFFIX);
    } catch( IOException ignore ) {}
    return UUID.fromString(out.toString());
  } 

  //---------------------------------------------------------------------------
  // Private Functions
  /**
   * Generates a version 1 UUID compliant time stamp guaranteed never to repeat
   * itself. In layman's terms: this solution correctly copes with multiple UUID
   * requests per clock-cycle - requests from different threads in the same
   * JVM/node - and allows for adjusting the host clock to the currently right
   * time (for example when time is lagging due to whatever reason).
   */
  private static long getTime()
  {
    // The final time stamp as a 64 bit number ...
    final long timeMillis;

    ReentrantLock lock = timeLock;
    final long current = java.lang.System.currentTimeMillis();
    // As long as this is an UUID version 1 implementation, calculate the 'good old'
    // time stamp from 15 Oct 1582.
    final long currentStamp = current * 10000 + 0x01B21DD213814000L;

    lock.lock();
    try {
        // Under the lock, stamps strictly increase. If the clock repeats or goes back, lastTime+1
        // is used instead.
        if (currentStamp > lastTime) {
            // The system time is not lagging anymore. Remember it this time!
          timeMillis = lastTime = currentStamp;
        } else {
            // making sure only unique stamps are generated. If the system time is
            // lagging, we bump the stamp by one.
            timeMillis = ++lastTime;
        }
    } finally {
        timeLock.unlock();
    }

    // Rearrange into time_low, time_mid and version + 12 bit time_hi
    long result = timeMillis << 32;
    result |= (timeMillis & 0xFFFF00000000L) >> 16;
    result |= 0x1000 | ((timeMillis >> 48) & 0x0FFF);
    return result;
  } 
  
  private static String toHex(int i) {
    byte[] buf = new byte[4];
    buf[0] = (byte)(i  >> 24);
    buf[1] = (byte)(i  >> 16);
    buf[2] = (byte)(i  >> 8);
    buf[3] = (byte)(i );
    return toHex(buf);
  }
  private static String toHex(short s) {
    byte[] buf = new byte[2];
    buf[0] = (byte)(s >> 8);
    buf[1] = (byte)(s);
    return toHex(buf);
  }
  private static String toHex(byte[] buf) {
    StringBuilder out = new StringBuilder(buf.length * 2);
    for (byte h : buf) {
      int b = h & 0xFF;
      String st = Integer.toString(b, 16);
      if (st.length() < 2) {
        out.append('0');
      }
      out.append(st);
    }
    return out.toString();
  } 
  
  private static String parseMacAddress()
  { 
    try
    {
      String out = null;
      Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
      if (ifs != null) {
        while (ifs.hasMoreElements()) {
          NetworkInterface iface = ifs.nextElement();
          byte[] hardware = iface.getHardwareAddress();
          if (hardware != null && hardware.length == 6 &&
                  hardware[1] != (byte)0xFF && !iface.isLoopback()) {
            out = toHex(hardware);
            break;
          }
        }
      }
      return out;
    } catch (SocketException ignore) {
      return null;
    }
  } 
  
  private static long parseLong(String s) {
    long out = 0L;
    byte shifts = 0;
    // Characters that are not hex digits, such as separators, are skipped, and at most 16 digits
    // are used.
    for (int i = 0; i < s.length() && shifts < 16; i++) {
      char c = s.charAt(i);
      if (c > 47 && c < 58) {
        ++shifts;
        out <<= 4;
        out |= c - 48;
      }
      else if (c > 64 && c < 71) {
        ++shifts;
        out <<= 4;
        out |= c - 55;;
      }
      else if (c > 96 && c < 103) {
        ++shifts;
        out <<= 4;
        out |= c - 87;
      }
    }
    return out;
  }
  //---------------------------------------------------------------------------
}
