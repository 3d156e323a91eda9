// Stand-in for Fabric Loader's net.fabricmc.api.EnvType: which side the code runs on.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }
