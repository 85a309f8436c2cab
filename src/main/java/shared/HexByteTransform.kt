package shared

import com.miriza.aero_client.MainActivity

/**
 * The byte-to-hex transforms of the activity's hashes, told apart by id: 4 sha256Hex, 5 the APK
 * file hash, 6 the signature hashes.
 */
class HexByteTransform(private val id: Int) : (Byte) -> CharSequence {

    override fun invoke(value: Byte): CharSequence = when (id) {
        4 -> MainActivity.sha256HexByte(value)
        5 -> MainActivity.sha256FileHexByte(value)
        else -> MainActivity.signatureHashByte(value)
    }
}
