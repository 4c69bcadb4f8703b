/*
 * Task states, each carrying the text that both getStatus and toString return. toEnum maps text
 * back by exact, case-sensitive match: "completed with warnings" gives COMPLETED_WITH_WARNINGS,
 * while "Running", unknown text or null give null.
 */
package com.melterio.basic;

public enum TaskRunningStatus
{
   IDLE( "idle" ),
   RUNNING( "running" ),
   DISABLED( "disabled" ),
   RETRYING( "retrying" ),
   COMPLETED( "completed" ),
   FAILED( "failed" ),
   STOPPING( "stopping" ),
   STOPPED( "stopped" ),
   COMPLETED_WITH_WARNINGS( "completed with warnings" );

   private String mStatus;

   TaskRunningStatus( String status )
   {
      this.mStatus = status;
   }

   public String getStatus()
   {
      return mStatus;
   }

   @Override
   public String toString()
   {
      return this.mStatus;
   }

   public static TaskRunningStatus toEnum( String value )
   {
      for( TaskRunningStatus status : TaskRunningStatus.values() )
      {
         if( status.getStatus().equals( value ) )
         {
            return status;
         }
      }
      return null;
   }
}
