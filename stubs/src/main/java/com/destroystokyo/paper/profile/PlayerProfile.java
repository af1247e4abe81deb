// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package com.destroystokyo.paper.profile;

import java.util.UUID;

/** A player's name and id, as a skull owner. */
public record PlayerProfile(UUID getId, String getName) {}
