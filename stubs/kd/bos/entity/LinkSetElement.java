package kd.bos.entity;

/**
 * Stand-in for the host platform's LinkSetElement, a plain bean.
 */
public class LinkSetElement {
}
