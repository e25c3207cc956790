/*
 * Shows a sign-in form and sends its two fields to either the login call or the register call of
 * the auth repository, both going through one local submit function. The field values, the last
 * error and a busy flag are kept with rememberSaveable, so they survive recreation such as
 * rotation. submit checks the fields, sets busy, then launches the chosen call in the
 * composition's coroutine scope. A success hands control to onSignedIn, and an error's message is
 * shown under the fields. The expired flag only adds a notice and does not change how signing in
 * works.
 */
package app.baseline.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.baseline.data.ServiceLocator
import app.baseline.data.dto.UserDto
import app.baseline.ui.theme.shipporiMincho
import app.baseline.util.ApiResult

import kotlinx.coroutines.launch

/** Username and password: sign in, or create an account. */
@Composable
fun SignInScreen(expired: Boolean, onSignedIn: () -> Unit) {
    val auth = ServiceLocator.authRepository
    // Tied to this composable, so a call still under way is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Set by submit and cleared once the call returns. Both buttons read it to disable themselves,
    // so a second request cannot start while one is under way.
    var busy by rememberSaveable { mutableStateOf(false) }

    // Sign-in and sign-up take the same fields: empty ones are refused before any call, and the
    // server's message shows when it says no.
    fun submit(call: suspend (String, String) -> ApiResult<UserDto>) {
        // A username of only spaces is refused. A password is refused only when empty, so one made
        // of spaces passes.
        if (username.isBlank() || password.isEmpty()) {
            error = "Enter a username and a password."
            return
        }
        busy = true
        scope.launch {
            // Only the username is trimmed and the password goes as typed. For example, "  abc "
            // is sent as "abc".
            when (val result = call(username.trim(), password)) {
                is ApiResult.Success -> onSignedIn()
                is ApiResult.Error -> error = result.message
            }
            // Reset after either outcome, so the buttons come back after an error. It also runs
            // after onSignedIn has been called.
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "取組",
            color = MaterialTheme.colorScheme.primary,
            fontFamily = shipporiMincho,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
        )
        Text("Sign in to Torikumi", style = MaterialTheme.typography.headlineSmall)
        // Shown only when the caller passes expired. It sits above the fields and leaves them
        // usable.
        if (expired) {
            Text(
                "Your session expired. Please sign in again.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        OutlinedTextField(
            username,
            { username = it },
            label = { Text("Username") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            password,
            { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        // Holds the last refusal, whether from the blank check or from the server. A later refusal
        // replaces it.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Both buttons wait while a call is under way.
        Button(
            onClick = { submit(auth::login) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Sign in")
        }
        OutlinedButton(
            onClick = { submit(auth::register) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Create account")
        }
    }
}
