/*
 * Carries one service reference, set once at construction, from onBind to a client. The type
 * parameter lets getService return it already typed.
 */
package com.fennora.lagudjtrukoleng2020offline;

import android.os.Binder;

/**
 * ServiceBinder.java - The binder a local service returns from onBind; it hands the bound
 * service to its client.
 */
public class ServiceBinder<T> extends Binder {

  private final T service;

  public ServiceBinder(T _service) {
    service = _service;
  }

  // The bound service
  public T getService() {
    return service;
  }
}
