/*
 * Pairs a user DOID string with a Signature; both fields are package-private.
 */
package org.syrorio.irp.irplib.model;

import java.security.Signature;

public class UserAuthInfo {
  String userDoid;
  Signature signer;
}
