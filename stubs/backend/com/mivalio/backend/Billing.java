/*
 * Part of the backend stand-in: the card billing service the backend charges cards through. It
 * answers UNPAID unless a test sets another answer for its backend: PAID, or AUTHENTICATION_REQUIRED
 * for a card whose bank asks the customer to confirm the charge first.
 */
package com.mivalio.backend;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class Billing {
    public enum Answer { UNPAID, PAID, AUTHENTICATION_REQUIRED }

    private static final Map<Backend, Billing> BILLINGS = Collections.synchronizedMap(new WeakHashMap<>());

    private volatile Answer answer = Answer.UNPAID;

    private Billing() {
    }

    /** The billing service of this backend. */
    public static Billing of(Backend backend) {
        return BILLINGS.computeIfAbsent(backend, key -> new Billing());
    }

    /** What every later charge answers. */
    public void answer(Answer answer) {
        this.answer = answer;
    }

    /** Charges a card; the answer says whether it was paid. */
    Answer charge() {
        return answer;
    }
}
