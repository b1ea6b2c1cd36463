package fr.talraria.aceradios.emissions
