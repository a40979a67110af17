package com.fenrerix.core.rdf;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads RDF statements one at a time.
 */
public interface StatementReader extends Closeable {

    /**
     * @return the next statement, or <code>null</code> at the end
     * @throws IOException if reading fails or the input is malformed
     */
    Statement readStatement() throws IOException;
}
