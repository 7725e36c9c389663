/*
 * The go-home constant is a second name for the first value, not a third policy, so the two
 * compare equal with ==.
 */
package com.miremex.libraries.material_handling;

/**
 * Where a stacker crane goes when Store or Retrieve releases it (releaseMovingPolicySRM); the
 * blocks map it onto ReleaseCrane's policy of the same name.
 */
public enum SRMReleaseMovingPolicy {
    MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS,
    MP_STAYS_WHERE_IT_IS;

    /** The blocks' default: the crane goes home when it has nothing else to do. */
    public static final SRMReleaseMovingPolicy SRM_RELEASE_MOVING_POLICY_GO_HOME = MP_RETURNS_TO_INITIAL_POSITION_IF_NO_OTHER_TASKS;
}
