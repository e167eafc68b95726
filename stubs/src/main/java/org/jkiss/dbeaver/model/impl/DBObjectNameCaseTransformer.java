// Host stand-in: a plain stand-in of the DBeaver host API that the etcd plug-in uses.
package org.jkiss.dbeaver.model.impl;

/**
 * Named by property annotations as their value transformer; the stand-in transforms nothing.
 */
public class DBObjectNameCaseTransformer {
}
