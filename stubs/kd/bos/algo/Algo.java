// Stand-in for the host platform's data set factory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A data set over the given rows, read when it is iterated. */
    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, () -> new ArrayList<>(rows));
    }

    /** A data set over the inputs (layout of the first), which reads their rows each time it is iterated. */
    public DataSet createDataSet(Input[] inputs) {
        return new DataSet(inputs[0].getRowMeta(), () -> {
            List<Object[]> rows = new ArrayList<>();
            for (Input in : inputs) {
                rows.addAll(in.getRows());
            }
            return rows;
        });
    }
}
