/*
 * Runnable that runs the controller's workLoop on the executing thread between BEGIN and END log
 * lines; END is logged only if workLoop returns normally.
 */
package com.beldero.hear.lib.bluetooth.comb;

class WorkTask
        implements Runnable
{
    final BluetoothController session;


    WorkTask(BluetoothController session)
    {
        this.session = session;
    }


    @Override
    public void run()
    {
        this.session.log("work: BEGIN");
        this.session.workLoop();
        this.session.log("work: END");
    }
}
