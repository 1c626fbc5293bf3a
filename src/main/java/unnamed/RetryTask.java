/*
 * Probes connectivity for an HttpTransport. It tries the default mode, or the next mode when
 * alternate is true, then the other of modes 1 and 2. It applies the first mode that connects, or
 * mode 1 when neither does. Then it wakes every thread waiting on the transport lock and clears
 * the probing flag.
 */
package unnamed;

final class RetryTask implements Runnable
{
    private final Boolean alternate;
    private final HttpTransport owner;

    RetryTask(HttpTransport transport, Boolean alternateMode)
    {
        owner = transport;
        alternate = alternateMode;
    }

    public final void run()
    {
        int mode = HttpTransport.getDefaultMode();
        if (alternate.booleanValue())
        {
            mode = HttpTransport.nextMode(mode);
        }
        // Try the chosen mode first, then fall back to the other one
        int modes[] = new int[2];
        modes[0] = mode;
        // A first mode that is neither 1 nor 2 leaves the second slot at 0, so mode 0 is probed
        // second.
        if (mode == 1)
        {
            modes[1] = 2;
        } else
        if (mode == 2)
        {
            modes[1] = 1;
        }
        boolean connected = false;
        int j = 0;
        do
        {
            if (j >= 2)
            {
                break;
            }
            mode = modes[j];
            connected = HttpTransport.probe(owner, mode);
            HttpTransport.setConnected(connected);
            if (connected)
            {
                break;
            }
            j++;
        } while (true);
        HttpTransport.setConnected(connected);
        if (connected)
        {
            HttpTransport.applyMode(owner, mode);
        } else
        {
            HttpTransport.applyMode(owner, 1);
        }
        // Waiters are woken only after the mode has been applied.
        synchronized (HttpTransport.getLock())
        {
            HttpTransport.getLock().notifyAll();
        }
        HttpTransport.setProbing(false);
    }
}
