package dev.campus.hub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.campus.hub.ui.GroupCard
import dev.campus.hub.ui.theme.Ink

@Composable
private fun Stat(value: Int, label: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Int.toString applies no locale grouping, so 12345 shows as "12345" and a negative value
        // keeps its minus sign.
        Text(value.toString(), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(2.dp))
        Text(label, style = MaterialTheme.typography.labelSmall, color = Ink.secondary)
    }
}

@Composable
fun EmptyCard(text: String) {
    GroupCard {
        // The padding is on the Text inside GroupCard, so the 16.dp inset keeps the message off
        // the card's edges.
        Text(text, modifier = Modifier.padding(16.dp), color = Ink.secondary, style = MaterialTheme.typography.bodyMedium)
    }
}
