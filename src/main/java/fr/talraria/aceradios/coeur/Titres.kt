package fr.talraria.aceradios.coeur
