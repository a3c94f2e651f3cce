/*
 * Wraps a service instance in a Binder, so a client bound in the same process gets that same
 * instance back through getService.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import android.os.Binder;

/**
 * The local binder that a service returns from onBind, so bound clients in the same process can
 * call the service directly.
 */
public class ServiceBinder<T> extends Binder
{
  private final T service;

  public ServiceBinder(T service)
  {
    this.service = service;
  }

  public T getService()
  {
    return service;
  }
}
