package kd.bos.entity;

/**
 * Stand-in for the host platform's CtLinkSetElement, a plain bean.
 */
public class CtLinkSetElement {
}
