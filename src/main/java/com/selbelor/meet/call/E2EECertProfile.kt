/*
 * Parses certificate DER into a profile: from walks the TBSCertificate with DERNode, taking
 * serial, issuer and subject by position, and key flags plus URI entries from the extensions. Role
 * decisions depend on the URI list alone: companion helpers test for device, seed, service-role
 * and org URIs. The instance properties combine those tests with the CA, digitalSignature and
 * clientAuth flags to decide call eligibility, group-chat eligibility and chat kind.
 */
package com.selbelor.meet.call

import com.selbelor.meet.chate2ee.ChatMemberKind
import com.selbelor.meet.chate2ee.OrgPolicyRules
import com.selbelor.meet.crypto.CertInfo
import com.selbelor.meet.crypto.DERNode

/** 对等证书的结构信息：序列号、签发者与主体 DER，以及从证书扩展中取出的
 *  密钥用途、角色与机构。*/
class E2EECertProfile private constructor(
    val serialHex: String,
    val issuerDER: ByteArray,
    val subjectDER: ByteArray,
    val isCA: Boolean,
    val digitalSignature: Boolean,
    val clientAuth: Boolean,
    val uris: List<String>
) {
    /** 机构各段，保留证书中的顺序 */
    val orgs: List<String> get() = orgs(uris)
    val viaSSO: Boolean get() = uris.contains(viaSSOURI)

    /** 能通话 = 非 CA 的设备叶子证书，带 digitalSignature 与 clientAuth，且角色不禁通话 */
    val isMemberDevice: Boolean
        get() = !isCA && digitalSignature && clientAuth &&
            hasDevice(uris) && !forbiddenForCalls(uris)

    /** 群聊成员准入的角色分类（各类互斥 -- 每张证书恰落一类或不入群） */
    val chatKind: ChatMemberKind? get() = chatKind(uris)

    /** 能进群聊 = 非 CA 的设备叶子证书，带 digitalSignature 与 clientAuth，
     * 角色不禁群聊，且有角色分类 */
    val isChatMemberDevice: Boolean
        get() = !isCA && digitalSignature && clientAuth &&
            hasDevice(uris) && !forbiddenForChat(uris) && chatKind != null

    companion object {
        const val orgPrefix = "urn:lucid-meet:org:"
        const val viaSSOURI = "urn:lucid-meet:via:sso"
        const val ssoURI = "urn:lucid-meet:sso"
        const val consoleURI = "urn:lucid-meet:console"
        const val relayURI = "urn:lucid-meet:relay"
        const val connectorURI = "urn:lucid-meet:connector"
        const val appURI = "urn:lucid-meet:app"
        const val archiveURI = "urn:lucid-meet:archive"

        const val basicConstraintsOID = "2.5.29.19"
        const val keyUsageOID = "2.5.29.15"
        const val extKeyUsageOID = "2.5.29.37"
        const val clientAuthOID = "1.3.6.1.5.5.7.3.2"

        fun from(der: ByteArray): E2EECertProfile? {
            val root = try { DERNode.root(der) } catch (_: Exception) { return null }
            val tbs = root.children.firstOrNull() ?: return null
            val kids = tbs.children
            var i = 0
            if (kids.getOrNull(i)?.tag == 0xA0) i++           // version [0]
            if (kids.size <= i + 5) return null
            // Positions follow the TBSCertificate order (serial, signature algorithm, issuer,
            // validity, subject); the size check above guarantees these indexes exist.
            val serial = kids[i]
            val issuer = kids[i + 2]
            val subject = kids[i + 4]

            var isCA = false
            var digitalSignature = false
            var clientAuth = false
            val uris = mutableListOf<String>()
            // Extensions sit under explicit tag [3] wrapping a SEQUENCE; if absent, all flags stay
            // false and uris stays empty, so isMemberDevice is false.
            val extSeq = kids.firstOrNull { it.tag == 0xA3 }?.children?.firstOrNull()
            extSeq?.children?.forEach { ext ->
                val x = ext.children
                val oid = x.firstOrNull()?.oidString ?: return@forEach
                // The last child must be an OCTET STRING whose content is parsed again as DER, so
                // any critical flag in between is ignored; a malformed extension is skipped alone,
                // not the whole certificate.
                val value = try { DERNode.root(x.lastOrNull()?.takeIf { it.tag == 0x04 }?.content ?: return@forEach) } catch (_: Exception) { return@forEach }
                when (oid) {
                    basicConstraintsOID -> value.children.firstOrNull()?.takeIf { it.tag == 0x01 }?.let {
                        // True only when the BOOLEAN's first content byte is nonzero; without
                        // basicConstraints the certificate counts as non-CA.
                        isCA = it.content.firstOrNull().let { b -> b != null && b.toInt() != 0 }
                    }
                    keyUsageOID -> {
                        val bs = value.content
                        // bs[0] is the BIT STRING's unused-bits count, so bs[1] is the first data
                        // byte; content 05 A0 gives 0xA0 and 0x80, so digitalSignature is true.
                        val b0 = if (bs.size >= 2) bs[1].toInt() and 0x80 else 0   // 首个位串字节的最高位 = digitalSignature
                        digitalSignature = b0 != 0
                    }
                    // Any one purpose equal to clientAuthOID is enough; other purposes are
                    // ignored.
                    extKeyUsageOID -> clientAuth = value.children.any { it.oidString == clientAuthOID }
                    "2.5.29.17" -> value.children.forEach { if (it.tag == 0x86) uris += it.string }
                }
            }

            // Issuer and subject keep node.whole, so revocation can compare subjectDER
            // byte-for-byte with a CRL's issuerDER.
            return E2EECertProfile(hex(serial.content), issuer.whole, subject.whole, isCA, digitalSignature, clientAuth, uris)
        }

        /** 序列号整数的十六进制写法 */
        fun hex(integer: ByteArray): String = CertInfo.integerHex(integer)

        /**
         * Keeps certificate order and duplicates; orgPrefix + "abc" yields "abc".
         */
        fun orgs(uris: List<String>): List<String> =
            uris.filter { it.startsWith(orgPrefix) }.map { it.drop(orgPrefix.length) }

        /**
         * The URI must carry the device prefix and be exactly 38 characters in total; any other
         * length does not count as a device.
         */
        fun hasDevice(uris: List<String>): Boolean =
            uris.any { it.startsWith("urn:lucid-meet:device:") && it.length == 38 }

        fun hasSeed(uris: List<String>): Boolean =
            uris.any { it.startsWith("urn:lucid-meet:enroll:") }

        /** 带入网种子或服务角色（控制台、中继、连接器、SSO、应用、归档）的证书不能通话 */
        fun forbiddenForCalls(uris: List<String>): Boolean =
            hasSeed(uris) || uris.any {
                // Exact equality is required, so a role URI with any suffix is not treated as a
                // service role.
                it == consoleURI || it == relayURI || it == connectorURI || it == ssoURI ||
                    it == appURI || it == archiveURI
            }

        /** 带入网种子或控制台、中继、连接器、SSO 角色的证书不能进群聊 */
        fun forbiddenForChat(uris: List<String>): Boolean =
            hasSeed(uris) || uris.any {
                // App and archive roles are absent here; for chats chatKind classifies them
                // instead of forbidding them.
                it == consoleURI || it == relayURI || it == connectorURI || it == ssoURI
            }

        /** 角色分类：app 与 archive 两者皆无 = person；恰有其一且恰有一个有效机构 ID
         * = app / archive；其余不入群 */
        fun chatKind(uris: List<String>): ChatMemberKind? {
            val hasApp = appURI in uris
            val hasArchive = archiveURI in uris
            if (hasApp && hasArchive) return null
            if (!(hasApp || hasArchive)) return ChatMemberKind.person
            val resultOrgs = orgs(uris)
            // For example, app with two org URIs gives null, while app with one org that passes
            // isOrgID gives app.
            if (resultOrgs.size != 1 || !OrgPolicyRules.isOrgID(resultOrgs[0])) return null
            return if (hasApp) ChatMemberKind.app else ChatMemberKind.archive
        }
    }
}
