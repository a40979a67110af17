/*
 * Sink for statements; TurtleWriter implements it, and its close closes the target.
 */
package com.fenrerix.core.rdf;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes RDF statements.
 */
public interface StatementWriter extends Closeable {

    void write(Statement statement) throws IOException;
}
