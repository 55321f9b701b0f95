package kd.bos.entity.rule;

/**
 * Stand-in for the host platform's rule, a plain class the JSON reader can create.
 */
public class AbstractRule {
}
