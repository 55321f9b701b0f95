package kd.bos.form.container;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform's form root control.
 */
public class FormRoot extends Control {
}
