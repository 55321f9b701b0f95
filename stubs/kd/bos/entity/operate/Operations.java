package kd.bos.entity.operate;

/**
 * Stand-in for the host platform's Operations, a plain bean.
 */
public class Operations {
}
