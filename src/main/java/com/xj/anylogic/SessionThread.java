/*
 * Thread subclass whose public notifyRun hook does nothing here.
 */
package com.xj.anylogic;

class SessionThread extends Thread
{
    public void notifyRun()
    {
    }
}
