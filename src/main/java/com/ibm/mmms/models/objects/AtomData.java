package com.ibm.mmms.models.objects;

import java.util.Vector;

/**
 * The rows of an atom export: values row after row, one per element.
 */
public class AtomData {
    public Vector<String> values;
    public Vector<CDRElementObj> elements;
}
