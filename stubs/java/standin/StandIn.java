package standin;

// Stand-in for the app's servers, which can't be had here: the app's server (CircularServer), the
// account API (AccountApi) and the rendezvous server (RendezvousServer), on 127.0.0.1 with free
// ports, sharing the users and stations of one data file (stubs/standin.json). Tests and the
// launcher start it in-process; main() runs it alone.

import java.io.IOException;

public class StandIn {
    public final State state;
    public final CircularServer circular;
    public final AccountApi account;
    public final RendezvousServer rendezvous;

    private StandIn(State state) throws IOException {
        this.state = state;
        circular = new CircularServer(state);
        account = new AccountApi(state);
        rendezvous = new RendezvousServer();
        rendezvous.start();
    }

    public static StandIn start(String dataFile) throws IOException {
        return new StandIn(State.load(dataFile));
    }

    /** Points the app's server session and account API calls at this stand-in. */
    public void pointAppAtThis() {
        System.setProperty("circular.server.ip", "127.0.0.1");
        System.setProperty("circular.server.port", String.valueOf(circular.port()));
        System.setProperty("circular.account.url", "http://127.0.0.1:" + account.port() + "/");
    }

    public void stop() {
        circular.stop();
        account.stop();
        rendezvous.stop();
    }

    static Thread daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = start(args.length > 0 ? args[0] : "stubs/standin.json");
        System.out.println("circular server 127.0.0.1:" + standIn.circular.port());
        System.out.println("account api     http://127.0.0.1:" + standIn.account.port() + "/");
        System.out.println("rendezvous      127.0.0.1:" + standIn.rendezvous.port() + " (udp)");
        // Runs until the process is ended.
        Thread.currentThread().join();
    }
}
