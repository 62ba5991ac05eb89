/*
 * Holds one account record: its id, fuse id, type, error code and an optional alias, as public
 * mutable fields. Equality, hashing and the string form all use the same five fields.
 */
package com.peltabex.mediation.login;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;

/**
 * Contains state for an Account
 */
public class Account {
    @NonNull
    public String accountId;
    @NonNull
    public String alias;
    @NonNull
    public String fuseId;
    @NonNull
    public AccountType accountType;
    @NonNull
    public FuseError errorCode;

    public Account(@NonNull String accountId,
            @NonNull String fuseId,
            @NonNull AccountType accountType,
            @NonNull FuseError errorCode) {
        this.accountId = accountId;
        this.fuseId = fuseId;
        this.accountType = accountType;
        this.errorCode = errorCode;
        // The alias is not a constructor argument; it starts as an empty string so equals and
        // hashCode never meet null, and is changed only through setAlias.
        alias = "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Account account = (Account) o;

        // The account type is compared by its numeric value, not by identity, while the error code
        // is compared by reference.
        return accountId.equals(account.accountId) &&
                alias.equals(account.alias) &&
                fuseId.equals(account.fuseId) &&
                accountType.value() == account.accountType.value() &&
                errorCode == account.errorCode;

    }

    @Override
    public int hashCode() {
        // Built from the same five fields equals uses, so equal accounts hash equally; since the
        // fields are public, changing one after storing an account in a hash set or map changes
        // its hash.
        int result = accountId.hashCode();
        result = 31 * result + alias.hashCode();
        result = 31 * result + fuseId.hashCode();
        result = 31 * result + accountType.value();
        result = 31 * result + errorCode.value;
        return result;
    }

    @Override
    public String toString() {
        return "Account{" +
                "accountId='" + accountId + '\'' +
                ", alias='" + alias + '\'' +
                ", fuseId='" + fuseId + '\'' +
                ", accountType=" + accountType.value() +
                ", errorCode=" + errorCode.value +
                '}';
    }

    public void setAlias(@NonNull String alias) {
        this.alias = alias;
    }
}
