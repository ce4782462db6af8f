package com.example.xfim.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Extension para obtener el DataStore del contexto
private val Context.myListDataStore: DataStore<Preferences> by preferencesDataStore(name = "my_list_settings")

// Shared by every repository instance, as the store is.
private val toggleLock = Mutex()

/**
 * Writes run inside edit, which applies one transaction at a time to the single store file.
 */
class MyListRepository(private val context: Context) {

    private val dataStore = context.myListDataStore
    private val FAVORITE_MOVIES_KEY = stringSetPreferencesKey("favorite_movie_ids") // Guardaremos IDs como Set<String>

    // Obtener el conjunto de IDs de películas favoritas como un Flow
    val favoriteMovieIds: Flow<Set<String>> = dataStore.data.map { preferences ->
        preferences[FAVORITE_MOVIES_KEY] ?: emptySet()
    }

    // Añadir una película a favoritos
    suspend fun addMovie(movieId: Int) {
        dataStore.edit { preferences ->
            val currentFavorites = preferences[FAVORITE_MOVIES_KEY] ?: emptySet()
            // Adding an id already present leaves the set unchanged, since it is a Set; ids are
            // stored as decimal strings, so isFavorite must convert the same way.
            preferences[FAVORITE_MOVIES_KEY] = currentFavorites + movieId.toString() // Guardar el ID como String
        }
    }

    // Quitar una película de favoritos
    suspend fun removeMovie(movieId: Int) {
        dataStore.edit { preferences ->
            val currentFavorites = preferences[FAVORITE_MOVIES_KEY] ?: emptySet()
            // Removing an absent id is a no-op; the key stays with an empty set rather than being
            // deleted.
            preferences[FAVORITE_MOVIES_KEY] = currentFavorites - movieId.toString() // Quitar el ID como String
        }
    }

    // Función para toggle (añadir si no está, quitar si está)
    suspend fun toggleFavorite(movieId: Int) = toggleLock.withLock {
        // The read and the later edit are separate transactions, so toggles take turns under one
        // lock; a second quick toggle reads what the first one wrote and undoes it.
        val isCurrentlyFavorite = isFavorite(movieId).first()
        if (isCurrentlyFavorite) {
            removeMovie(movieId)
        } else {
            addMovie(movieId)
        }
    }

    // Función para verificar si una película es favorita
    fun isFavorite(movieId: Int): Flow<Boolean> = dataStore.data.map { preferences ->
        preferences[FAVORITE_MOVIES_KEY]?.contains(movieId.toString()) ?: false
    }
}
