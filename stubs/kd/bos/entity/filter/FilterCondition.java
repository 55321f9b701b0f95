package kd.bos.entity.filter;

/**
 * Stand-in for the host platform's FilterCondition, a plain bean.
 */
public class FilterCondition {
}
