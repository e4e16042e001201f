// Stand-in for the host platform's Log: info is dropped, warnings and errors go to System.err.
package kd.bos.logging;

public class Log {

    public void info(String message) {
    }

    public void warn(String message) {
        System.err.println("WARN " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + message);
    }

    public void error(Throwable e) {
        e.printStackTrace();
    }
}
