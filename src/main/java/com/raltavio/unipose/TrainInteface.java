/*
 * Callback through which TrainMudel passes each non-empty message from script.
 */
package com.raltavio.unipose;

public interface TrainInteface {

  void  handlerMessage(String msg);
}
