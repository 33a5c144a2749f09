/*
 * Stand-in for androidx.credentials' request and response types (Credential Manager is not served
 * here): an option asks for one type of credential and carries its request data; the response
 * carries the credential a provider gave.
 */
package androidx.credentials

import android.os.Bundle

abstract class Credential(val type: String, val data: Bundle)

/** A credential of a provider's own type, read from [data] by that provider's library. */
open class CustomCredential(type: String, data: Bundle) : Credential(type, data)

abstract class CredentialOption(val type: String, val requestData: Bundle)

class GetCredentialRequest(val credentialOptions: List<CredentialOption>)

class GetCredentialResponse(val credential: Credential)
