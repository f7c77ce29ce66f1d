package com.ixnemex.policy;

import io.vertx.core.json.JsonArray;

import org.junit.jupiter.api.Test;

import static com.ixnemex.policy.PolicyEngineConstants.Operator.CONTAINS;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.END_WITH;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.EQUAL;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.GREATER_THAN;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.GREATER_THAN_OR_EQUAL;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.IN;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.LESS_THAN;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.NOT_CONTAINS;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.NOT_EQUAL;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.NOT_IN;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.RANGE;
import static com.ixnemex.policy.PolicyEngineConstants.Operator.START_WITH;
import static com.ixnemex.policy.PolicyEngineConstants.evaluateCondition;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PolicyEngineConstantsTest {

    // the operators as metric/event policies, tag rules and log forwarders evaluate a threshold against a polled or received value
    @Test
    void conditionOperators() {

        // numbers compare as numbers, whatever their JSON type ("10" > 9, not as text)
        assertTrue(evaluateCondition(true, GREATER_THAN.getName(), 9, "10"));
        assertFalse(evaluateCondition(true, GREATER_THAN.getName(), "90", 85.5));
        assertTrue(evaluateCondition(true, GREATER_THAN_OR_EQUAL.getName(), 90, 90L));
        assertTrue(evaluateCondition(true, LESS_THAN.getName(), "1e3", 999));

        // text compares case-insensitively (availability "Down" against a stored "down")
        assertTrue(evaluateCondition(true, EQUAL.getName(), "Down", "down"));
        assertTrue(evaluateCondition(true, NOT_EQUAL.getName(), "Up", "Down"));
        assertTrue(evaluateCondition(true, CONTAINS.getName(), "ERROR", "disk error on sda"));
        assertTrue(evaluateCondition(true, NOT_CONTAINS.getName(), "warn", "disk error"));
        assertTrue(evaluateCondition(true, START_WITH.getName(), "GigabitEthernet", "gigabitethernet0/1"));
        assertTrue(evaluateCondition(true, END_WITH.getName(), ".local", "host.LOCAL"));

        // lists: a JSON array (tag rules), a JSON array text or a comma separated text
        assertTrue(evaluateCondition(true, IN.getName(), new JsonArray().add("10.0.0.1").add("10.0.0.2"), "10.0.0.2"));
        assertTrue(evaluateCondition(true, NOT_IN.getName(), "[1, 2]", 3));
        assertTrue(evaluateCondition(true, IN.getName(), "a,b", "B"));
        assertTrue(evaluateCondition(true, RANGE.getName(), new JsonArray().add(10).add(20), 20));
        assertFalse(evaluateCondition(true, RANGE.getName(), new JsonArray().add(10).add(20), 21));

        // an exclusive condition (include = false) inverts the outcome; an unknown operator or a missing value never matches
        assertFalse(evaluateCondition(false, GREATER_THAN.getName(), 90, 95));
        assertTrue(evaluateCondition(false, GREATER_THAN.getName(), 90, 85));
        assertFalse(evaluateCondition(true, "between", 1, 1));
        assertFalse(evaluateCondition(false, EQUAL.getName(), 1, null));
    }
}
