/*
 * Sends register and unregister requests as Messenger messages whose what is the
 * NotificationsHandler code. The first request binds with BIND_AUTO_CREATE and is parked until
 * onServiceConnected sends it. While connected, requests go straight through the Messenger.
 */
package com.oblario.GameBoost;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.oblario.GameBoost.notifications.ServiceClassResolver;

/**
 * Asks the app's GameBoostIntentService to register or unregister for push messages. The first
 * request binds to the service, and the binding is kept so that the service, and the state of its
 * handler, lasts until the answer arrives.
 */
final class PushRegistrar
{
    private final Context _context;
    private Messenger _service = null;
    private boolean _bound = false;
    /** The request made before the service connected, or 0 for none. */
    private int _pendingRequest = 0;

    private final ServiceConnection _connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            _service = new Messenger(binder);
            // Zero means nothing is waiting, which works because the handler's message codes start
            // at 1.
            if (_pendingRequest != 0)
            {
                send(_pendingRequest);
                _pendingRequest = 0;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // kept bound: the service connects again when it restarts
            _service = null;
        }
    };

    PushRegistrar(Context context)
    {
        _context = context;
    }

    void register()
    {
        send(NotificationsHandler.MSG_REGISTER);
    }

    void unregister()
    {
        send(NotificationsHandler.MSG_UNREGISTER);
    }

    private void send(int request)
    {
        if (_service == null)
        {
            // Only the last request made before the connection is kept. Calling register and then
            // unregister while unconnected sends just MSG_UNREGISTER.
            _pendingRequest = request;
            // Binding happens once. If bindService returns false, _bound stays false and the next
            // request tries to bind again.
            if (!_bound)
            {
                Class<?> serviceClass = ServiceClassResolver.findServiceClass(_context, GameBoostIntentService.class);
                _bound = _context.bindService(new Intent(_context, serviceClass), _connection, Context.BIND_AUTO_CREATE);
            }
            return;
        }

        try
        {
            // On the service side this message reaches NotificationsHandler.handleMessage.
            _service.send(Message.obtain(null, request));
        }
        catch (RemoteException e)
        {
            // the service died; onServiceDisconnected follows
        }
    }
}
