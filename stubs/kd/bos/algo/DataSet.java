// Stand-in for the platform's interface kd.bos.algo.DataSet: the rows of a query.
package kd.bos.algo;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
