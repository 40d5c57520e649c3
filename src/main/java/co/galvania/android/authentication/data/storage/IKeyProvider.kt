package co.galvania.android.authentication.data.storage

import javax.crypto.SecretKey

/** Supplies the AES key that secure storage encrypts with. */
interface IKeyProvider {
    fun provideKey(): SecretKey
}
