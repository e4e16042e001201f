// Stand-in for the host platform's data set input: a row layout and rows read when the data set is iterated.
package kd.bos.algo;

import java.util.Collection;

public interface Input {
    RowMeta getRowMeta();

    Collection<Object[]> getRows();
}
