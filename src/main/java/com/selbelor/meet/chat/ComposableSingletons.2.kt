package com.selbelor.meet.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each property holds one lambda instance for the life of the process, so every composition reuses
 * the same object instead of allocating a new one.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ChatSettingsKt` {
    /**
     * The first argument is the group key; the property name repeats it. Keys must stay distinct
     * within this object.
     */
    internal val `lambda$1831512889`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1831512889,
        false,
        @Composable { CheckIcon() },
    ) as Function2<Composer, Int, Unit>

    /**
     * Function3 carries a RowScope receiver, so this fits slots whose content is laid out in a
     * row. The cast must keep the arity of the slot it fills.
     */
    internal val `lambda$1507196757`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1507196757,
        false,
        @Composable { _: RowScope -> OpenSettingsButtonContent() },
    ) as Function3<RowScope, Composer, Int, Unit>

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun CheckIcon() {
        // A null contentDescription leaves the icon unannounced by accessibility services.
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
        )
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun OpenSettingsButtonContent() {
        Text(text = "Open Settings")
    }
}

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ChatPollViewsKt` {
    /**
     * An underscore in the name stands for the minus sign of a negative key, as in -28854095.
     */
    internal val `lambda$_28854095`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -28854095,
        false,
        @Composable { _: RowScope -> CancelButtonContent() },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2094970190`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2094970190,
        false,
        @Composable { _: RowScope -> ChangeVoteButtonContent() },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1901491616`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1901491616,
        false,
        @Composable { PollOptionsIcon() },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$1919141220`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1919141220,
        false,
        @Composable { ResultsLabel() },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$428775579`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        428775579,
        false,
        @Composable { ClearVoteLabel() },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1776866788`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1776866788,
        false,
        @Composable { ClosePollLabel() },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_43021074`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -43021074,
        false,
        @Composable { AskQuestionLabel() },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_451716899`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -451716899,
        false,
        @Composable { OptionLabel() },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$_1581876707`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1581876707,
        false,
        @Composable { RemoveOptionIcon() },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$806175030`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        806175030,
        false,
        @Composable { _: RowScope -> AddOptionButtonContent() },
    ) as Function3<RowScope, Composer, Int, Unit>

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun CancelButtonContent() {
        Text(text = "Cancel")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun ChangeVoteButtonContent() {
        Text(text = "Change vote")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun PollOptionsIcon() {
        // This icon is the only content of its slot, so the description is what accessibility
        // services read out.
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "Poll options",
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun ResultsLabel() {
        Text(text = "Results")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun ClearVoteLabel() {
        Text(text = "Clear my vote")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun ClosePollLabel() {
        // The error colour marks closing the poll as a destructive action.
        Text(text = "Close poll", color = MaterialTheme.colorScheme.error)
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun AskQuestionLabel() {
        Text(text = "Ask a question")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun OptionLabel() {
        Text(text = "Option")
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun RemoveOptionIcon() {
        Icon(
            imageVector = Icons.Filled.RemoveCircle,
            contentDescription = "Remove this option",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    @Suppress("LocalVariableName", "FunctionName")
    @Composable
    private fun AddOptionButtonContent() {
        // No description is needed because the text beside it already names the action.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // This gap separates the 18dp icon from the label. The RowScope receiver places both on
        // one line.
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "Add an option")
    }
}
