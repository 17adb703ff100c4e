// Stand-in for the Sina push SDK: an event handed to the app's receive service.
package com.sina.push.spns.receiver;

public interface IEvent<T> {
    T getPayload();
}
