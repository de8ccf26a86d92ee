package json

typealias JsonHelper = com.google.gson.Gson
