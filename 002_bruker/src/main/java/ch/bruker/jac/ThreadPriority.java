/*
 * Maps each thread role to a fixed Java thread priority, from 10 for supervision down to 1 for
 * debug threads; several roles share 8 or 7.
 */
package ch.bruker.jac;

public enum ThreadPriority
{
  APPLCATION_SUPERVIOSION( 10 ),

  FIRST_NODE_WATCHDOG_TRIGGER( 9 ),
  
  NODE_EVENT_HANDLER( 8 ),
  
  BFB_MANAGER_REGULAR_CHECK( 8 ),

  BFB_PACKAGE_RECEIVER( 8 ),

  IN_QUEUE( 8 ),

  OUT_QUEUE( 7 ),

  CMU_CONTROLLER( 7 ),

  RPC_RECEIVER( 3 ),

  RPC_CLIENT_CONNECTION( 2 ),

  DEBUG_THREADS( 1 );

  /**
   * Keep values within 1 to 10, the range Java thread priorities allow.
   */
  public final int priority;

  /**
   * Stores the value unchecked, so the constants above must keep it in range.
   */
  private
  ThreadPriority( int proirity )
  {
    this.priority = proirity;
  }
}
