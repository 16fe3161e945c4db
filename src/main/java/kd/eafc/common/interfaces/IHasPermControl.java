/*
 * Having a single method, it can be supplied as a lambda or method reference.
 */
package kd.eafc.common.interfaces;

import kd.eafc.common.dto.perm.HasEafcPermOrgResult;

/**
 * Works out the permitted orgs when they are not cached yet.
 */
public interface IHasPermControl {

    HasEafcPermOrgResult getHasEafcPermOrgResult();
}
