/*
 * Activates a mobile identity with the host, then registers it using the token from activation.
 * activateId posts telephone and pin and parses an ActivateStatus. It keeps the token only when
 * the token's telephone and pin claims, read through JwtValidator, match the inputs. registerId
 * sends that token as a bearer header and blanks it after the call, so it needs a prior successful
 * activateId. Both calls block the caller and report failures as unsuccessful status objects.
 */
package fi.brarobex.mobilecommunication

import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class MobileIdClient(val url: String) {

    private val okHttpClient: OkHttpClient = OkHttpClient()

    private val gson = Gson()
    /**
     * Set only when the claims match, and read by registerId.
     */
    private lateinit var jwt: String
    /**
     * Taken from the token's uuid claim before the claims are compared.
     */
    private lateinit var uuidFromHost: String

    private fun createAuthInterceptor(jwtToken: String): Interceptor = Interceptor { chain ->
        chain.proceed(
            chain.request()
                .newBuilder()
                .addHeader("Authorization", "Bearer $jwtToken")
                .build()
        )
    }

    // Runs the call on the IO dispatcher; any failure or unsuccessful response yields an empty body
    private suspend fun executeClientCall(request: Request, client: OkHttpClient): String =
        withContext(Dispatchers.IO) {
            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() ?: "" else ""
                }
            } catch (e: Exception) {
                ""
            }
        }

    fun activateId(telephone: String, pin: String): ActivateStatus {
        try {
            val json = gson.toJson(linkedMapOf("pin" to pin, "telephone" to telephone))

            val mediaType = "application/json".toMediaType()
            val body = json.toRequestBody(mediaType)
            // The base url is joined as is, so it needs its own trailing slash.
            val url = url + "mobile/activate"

            val request = Request.Builder().post(body).url(url).build()


            var activateStatusString = ""

            runBlocking {
                val fetchJob = async {
                    executeClientCall(request, okHttpClient)
                }

                activateStatusString = fetchJob.await()
            }

            // On any error or non-2xx reply, executeClientCall gives an empty body, which parses
            // to null and maps to RefusedOrNotFound.
            val status: ActivateStatus = gson.fromJson(activateStatusString, ActivateStatus::class.java)
                ?: return ActivateStatus(false, "", "", "", "", "", ActivateErrorCode.RefusedOrNotFound, null, null)
            if( !status.success) return status

            val tokenMap = JwtValidator().validateToken(status.token)
            // A missing claim becomes the text null.
            val telephoneFromClaim = "${tokenMap["telephone"]}"
            val pinFromClaim= "${tokenMap["pin"]}"

            uuidFromHost = tokenMap.getOrDefault("uuid", "").toString()

            // Double quotes are stripped, so a claim printed as "123" compares equal to 123.
            val telephoneFromClaimCleaned = telephoneFromClaim.replace("\"","")
            val pinFromClaimCleaned = pinFromClaim.replace("\"","")
            if (telephoneFromClaimCleaned == telephone && pinFromClaimCleaned == pin) {
                jwt = status.token
                return status
            }
            // On a mismatch, jwt is left as it was, though uuidFromHost has already been
            // overwritten.
            return ActivateStatus(false, "", "", "", "", "", ActivateErrorCode.UnknownError, null, null)
        } catch ( e: Exception) {
            return ActivateStatus(false, "", "", "", "", "", ActivateErrorCode.UnknownError, null, null)
        }
    }


    /**
     * Without a prior activateId, reading an unset lateinit field throws, and the catch returns a
     * failed status.
     */
    fun registerId(uuid: String, telephone: String): RegisterStatus {
        try {
            // The uuid claim takes precedence, and the argument is used only when the claim was
            // empty.
            if(uuidFromHost == "") uuidFromHost = uuid
            val newOkHttpClient = okHttpClient
                .newBuilder()
                .addInterceptor(createAuthInterceptor(jwt))
                .build()

            val json = gson.toJson(linkedMapOf("uuid" to uuidFromHost, "telephone" to telephone))

            val mediaType = "application/json".toMediaType()
            val body = json.toRequestBody(mediaType)
            val url = url + "mobile/Register"

            val request = Request.Builder().post(body).url(url).build()

            var registerStatusString = ""

            runBlocking {
                val fetchJob = async {
                    executeClientCall(request, newOkHttpClient)
                }

                registerStatusString = fetchJob.await()
            }

            //reset the bearer for included to headers
            jwt = ""

            // An empty reply parses to null, and returning it as a non-null type throws into the
            // catch.
            return gson.fromJson(registerStatusString, RegisterStatus::class.java)
        } catch ( e: Exception) {
            // An exception before the reset leaves jwt in place.
            return RegisterStatus(false, "")
        }
    }
}
