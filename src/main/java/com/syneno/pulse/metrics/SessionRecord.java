package com.syneno.pulse.metrics;

/** Aggregate session record; players are identified only by salted hashes. */
public record SessionRecord(
    String sessionId,
    String playerHash,
    String playerNameHash,
    String sessionDate,
    String joinedAt,
    String leftAt,
    int sessionLengthMinutes,
    int deathCount,
    Integer secondsAfterLastDeath,
    boolean kicked,
    boolean lowTpsObserved) {}
