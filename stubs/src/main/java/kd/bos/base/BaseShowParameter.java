// Stand-in of the host's show parameter of a base-data form: opens the form, new or on a stored object.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
