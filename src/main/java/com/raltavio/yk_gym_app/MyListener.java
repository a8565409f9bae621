/*
 * Callback that receives an event object delivered on a named channel.
 */
package com.raltavio.yk_gym_app;

import java.util.EventListener;

public interface MyListener extends EventListener
{

    public void onChange(Object myEvent);

}
