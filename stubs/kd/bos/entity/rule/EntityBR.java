package kd.bos.entity.rule;

import java.util.List;

/**
 * Stand-in for the host platform's entity business rules: the rules of one entity key.
 */
public class EntityBR {
    private String key;
    private List<AbstractRule> rules;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<AbstractRule> getRules() {
        return rules;
    }

    public void setRules(List<AbstractRule> rules) {
        this.rules = rules;
    }
}
