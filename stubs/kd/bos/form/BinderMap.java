package kd.bos.form;

/**
 * Stand-in for the host platform's binder map, a plain bean.
 */
public class BinderMap {
}
