/*
 * Holds debug switches as bits of one static int, chosen by the DEBUG_ constants, and keeps
 * LOG_BFB_TRAFFIC in step with the traffic bit. setMode and setAll recompute that flag from the
 * bits, setDebugLogBfbTraffic sets both, and the other setters change only their own bit.
 */
package ch.bruker.jac.main;

import ch.bruker.util.BConversion;

public class JacMode
{
   public static boolean LOG_BFB_TRAFFIC = false;
   
   private static int state=0;

   public static final int DEBUG_BFB=1;
   public static final int DEBUG_BFB_ROOT_NODE=2;
   public static final int DEBUG_BFB_NEVER_REMOVE=3;
   public static final int DEBUG_BFB_FORCE_AUTO_DOWNLOAD=4;
   public static final int DEBUG_BFB_NO_AUTO_DOWNLOAD=5;
   public static final int DEBUG_BFB_BAUDRATES=6;
   public static final int DEBUG_LOG_BFB_TRAFFIC=7;
   
   /**
    * Goes through setAll so that LOG_BFB_TRAFFIC follows the bit when mode is
    * DEBUG_LOG_BFB_TRAFFIC.
    */
   public static void setMode(int mode, boolean v)
   {
      state = BConversion.setBit(state, mode, v);
      setAll(state);
   }
   
   public static boolean getMode(int mode)
   {
      return BConversion.getBit(state, mode);
   }
   
   public static void setDebug(boolean debug)
   {
      state = BConversion.setBit(state, DEBUG_BFB, debug);
   }
   
   public static void setDebugRootNode(boolean debug)
   {
      state = BConversion.setBit(state, DEBUG_BFB_ROOT_NODE, debug);
   }
   
   public static void setForceAutomaticFirmwareDownload(boolean force)
   {
      state = BConversion.setBit(state, DEBUG_BFB_FORCE_AUTO_DOWNLOAD, force);
   }
   
   public static void setNoAutomaticFirmwareDownload(boolean dubug)
   {
      state = BConversion.setBit(state, DEBUG_BFB_NO_AUTO_DOWNLOAD, dubug);
   }

   public static void setDebugBaudrates(boolean debug)
   {
      state = BConversion.setBit(state, DEBUG_BFB_BAUDRATES, debug);
   }

   public static void setDebugLogBfbTraffic(boolean debug)
   {
      state = BConversion.setBit(state, DEBUG_LOG_BFB_TRAFFIC, debug);
      LOG_BFB_TRAFFIC = debug;
   }

   /**
    * Replaces all switches at once and recomputes LOG_BFB_TRAFFIC from the DEBUG_LOG_BFB_TRAFFIC
    * bit.
    */
   public static void setAll(int v)
   {
      state = v;
      LOG_BFB_TRAFFIC = getMode(DEBUG_LOG_BFB_TRAFFIC);
   }
   
   /**
    * At class load, a flag that starts true also turns on its bit, so the two agree.
    */
   static
   {
      if (LOG_BFB_TRAFFIC)
         setMode(DEBUG_LOG_BFB_TRAFFIC, true);
   }
}
