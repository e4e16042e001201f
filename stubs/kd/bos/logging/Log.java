// Stand-in for the host platform's Log: info is dropped, errors go to System.err.
package kd.bos.logging;

public class Log {

    public void info(String message) {
    }

    public void error(Throwable e) {
        e.printStackTrace();
    }
}
