/*
 * One form serves both login and registration, switched by a saved flag that also shows the name
 * field and changes the titles. Typed values and the flag live in rememberSaveable, so they
 * survive rotation and are kept when switching modes. The view model's StateFlow supplies loading
 * and error. Submitting calls login or register on the view model, whose state then decides what
 * is shown next.
 */
package com.Quavafen.features.auth.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Log in or register; a success moves the nav host to home through the view model's state. */
@Composable
fun AuthScreen(viewModel: AuthViewModel) {
    val state by viewModel.state.collectAsState()
    var registering by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(if (registering) "Create account" else "Welcome back", style = MaterialTheme.typography.headlineMedium)
        if (registering) {
            // The name is kept even while hidden, so switching back to register restores it; login
            // never sends it.
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation()
        )
        // Shows the server's error text, which the view model clears at the next submit.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Hiding the button while loading, together with the view model's own guard, stops a
        // second submit during the first.
        if (state.isLoading) {
            CircularProgressIndicator()
        } else {
            Button(
                onClick = {
                    if (registering) viewModel.register(name, email, password) else viewModel.login(email, password)
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (registering) "Register" else "Log in") }
        }
        // Switching mode does not clear the error, so it stays visible until the next submit.
        TextButton(onClick = { registering = !registering }) {
            Text(if (registering) "Have an account? Log in" else "No account? Register")
        }
    }
}
