/*
 * Holds fixed composable lambdas for the root screen: the title and top bar, the sign-in note,
 * form field labels, button contents, dialog texts, a back icon and one lazy-list item. Each is a
 * val on an object, so it is built once on first use and callers pass the same instance on every
 * recomposition. The receiver type picks the slot it fits: RowScope for button content,
 * ColumnScope for column children, LazyItemScope for lazy list items, and none for labels and
 * titles. None takes arguments; only signInNote reads theme colors and type, so it follows the
 * current MaterialTheme.
 */
package com.selbelor.meet.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selbelor.meet.chate2ee.ChatE2EERestoreSection

/**
 * The root's fixed pieces: the top bar title, the sign-in note,
 * the field labels, the button texts and the dialog texts.
 */
internal object ComposableSingletonsRootView {
    val titleText: @Composable () -> Unit = {
        /** The top bar title. */
        Text(text = "Lucid Meet", fontWeight = FontWeight.Bold)
    }

    /**
     * TopAppBar is marked experimental in Material3, so this opt-in is needed; the title repeats
     * titleText's text and weight instead of calling that lambda.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    val topBar: @Composable () -> Unit = {
        TopAppBar(title = {
            /** The top bar title. */
            Text(text = "Lucid Meet", fontWeight = FontWeight.Bold)
        })
    }

    /** The sign-in note. */
    val signInNote: @Composable ColumnScope.() -> Unit = {
        Text(text = "Sign in with the username and password you made when you accepted your invite. Or use an invite your organizer sent: a file, a code in an email, or a QR code on another of your devices. This phone makes its own key and asks to join.",
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
    }

    /**
     * The plain label and the host:port variant below are separate vals, so each screen picks the
     * wording that fits its field.
     */
    val organizationLabel: @Composable () -> Unit = {
        Text(text = "Organization")
    }

    val organizationHostPortLabel: @Composable () -> Unit = {
        Text(text = "Organization (host:port)")
    }

    val usernameLabel: @Composable () -> Unit = {
        Text(text = "Username")
    }

    val passwordLabel: @Composable () -> Unit = {
        Text(text = "Password")
    }

    val passphraseLabel: @Composable () -> Unit = {
        Text(text = "Passphrase")
    }

    val deviceNameLabel: @Composable () -> Unit = {
        Text(text = "Device name")
    }

    /**
     * A RowScope receiver matches a Material3 button's content slot, so these texts are passed
     * straight in as button content.
     */
    val joinButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Join Lucid Meet")
    }

    val startOverButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Start over")
    }

    /**
     * Unlike removeCancelButtonText and scanCancelButtonText, this cancel text is drawn in
     * Color.Red.
     */
    val cancelRedButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = Color.Red)
    }

    val openAppTesterButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Open App Tester")
    }

    val laterButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Later")
    }

    val connectionLostTitle: @Composable () -> Unit = {
        Text(text = "Connection lost")
    }

    /**
     * The 5-minute figure is literal text, so changing a reconnect timeout elsewhere does not
     * change this message.
     */
    val connectionLostText: @Composable () -> Unit = {
        Text(text = "Lucid Meet has not been able to connect for 5 minutes. Keep trying? Stopping saves battery; tap Reconnect on the You tab or open the app again to try later.")
    }

    val keepTryingButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Keep trying")
    }

    val stopButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Stop")
    }

    /**
     * Screen readers announce "Back"; the AutoMirrored arrow flips in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    val youTitle: @Composable () -> Unit = {
        Text(text = "You", fontWeight = FontWeight.Bold)
    }

    /**
     * The LazyItemScope receiver lets this be passed as one item of a lazy list; no arguments
     * reach ChatE2EERestoreSection.
     */
    val restoreSectionItem: @Composable LazyItemScope.() -> Unit = {
        /** The chat E2EE restore section. */
        ChatE2EERestoreSection()
    }

    /**
     * The label only tells the user that a blank field means the server name; that choice is made
     * by whatever reads the field.
     */
    val addressLabel: @Composable () -> Unit = {
        Text(text = "Address (blank: the server name)")
    }

    val useAddressButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Use this address")
    }

    val removeAppButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Remove Lucid Meet from this phone...", color = Color.Red)
    }

    val removeCertificateText: @Composable () -> Unit = {
        Text(text = "Remove this phone's certificate? You will need a new invite to join again.")
    }

    val removeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Remove", color = Color.Red)
    }

    val removeCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    val scanCodeTitle: @Composable () -> Unit = {
        Text(text = "Scan a code")
    }

    /**
     * Same text as removeCancelButtonText, but a separate val.
     */
    val scanCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
