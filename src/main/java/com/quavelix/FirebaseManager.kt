package com.quavelix

import android.os.Build
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.util.Calendar
import java.util.Locale

object FirebaseManager {

    // ── Auth & DB instances ───────────────────────────
    val auth: FirebaseAuth by lazy  { FirebaseAuth.getInstance() }
    val db:   FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }

    // ── Current user ──────────────────────────────────
    val currentUser get() = auth.currentUser
    val currentUid  get() = auth.currentUser?.uid

    // ── Log Security Alert ────────────────────────────
    fun logSecurityAlert(uid: String, currentDevice: String, savedDevice: String?, onComplete: () -> Unit = {}) {
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val deviceInfo = "$manufacturer $model"

        val alert = hashMapOf(
            "uid"             to uid,
            "reason"          to "Multiple Device Login Attempt",
            "currentDeviceId" to currentDevice,
            "savedDeviceId"   to (savedDevice ?: "Unknown"),
            "deviceInfo"      to deviceInfo,
            "timestamp"       to System.currentTimeMillis(),
            "status"          to "Pending"
        )
        db.collection("securityAlerts").add(alert).addOnCompleteListener { onComplete() }
    }

    // ── Reference ke document user ────────────────────
    fun getUserRef(uid: String) = db.collection("users").document(uid)

    // ── Buat user document baru saat daftar ───────────
    fun createUserDocument(
        uid: String,
        username: String,
        email: String,
        referralCode: String,
        deviceId: String,
        batteryLevel: Int,
        isCharging: Boolean,
        ipAddress: String,
        location: String,
        installedApps: List<String>,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        val userData = hashMapOf(
            "username"             to username,
            "email"                to email,
            "coins"                to 0L,
            "totalEarned"          to 0L,
            "adsWatched"           to 0L,
            "todayAdsWatched"      to 0L,
            "referralCode"         to referralCode,
            "referrals"            to 0L,
            "deviceId"             to deviceId,
            "batteryLevel"         to batteryLevel,
            "isCharging"           to isCharging,
            "ipAddress"            to ipAddress,
            "location"             to location,
            "installedApps"        to installedApps,
            "createdAt"            to System.currentTimeMillis(),
            "lastLoginDate"        to System.currentTimeMillis(),
            "lastActiveTime"       to System.currentTimeMillis(),
            "loginStreak"          to 1L,
            "claimedTasks"         to emptyList<String>()
        )
        getUserRef(uid).set(userData)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onFailure(it) }
    }

    // ── Update Login Stats (Streak & Daily Reset) ──────
    fun updateLoginStats(uid: String) {
        val userRef = getUserRef(uid)
        db.runTransaction { transaction ->
            val snap = transaction.get(userRef)
            if (!snap.exists()) return@runTransaction

            val lastLogin  = snap.getLong("lastLoginDate") ?: 0L
            val streak     = snap.getLong("loginStreak")   ?: 1L

            val now = System.currentTimeMillis()
            val calLast = Calendar.getInstance().apply { timeInMillis = lastLogin }
            val calNow  = Calendar.getInstance().apply { timeInMillis = now }

            val isSameDay = calLast.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR) &&
                    calLast.get(Calendar.YEAR) == calNow.get(Calendar.YEAR)

            if (!isSameDay) {
                calLast.add(Calendar.DAY_OF_YEAR, 1)
                val isConsecutive = calLast.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR) &&
                        calLast.get(Calendar.YEAR) == calNow.get(Calendar.YEAR)

                val newStreak = if (isConsecutive) streak + 1 else 1L

                // Tasks to reset daily
                val claimedTasks = (snap.get("claimedTasks") as? List<String>) ?: emptyList()
                val resetTask = claimedTasks.filter {
                    it != "task_5_ads" && it != "task_10_ads" && it != "task_3_days"
                }

                transaction.update(userRef, mapOf(
                    "lastLoginDate" to now,
                    "loginStreak"   to newStreak,
                    "todayAdsWatched" to 0L,
                    "todaySpinsCount" to 0L,
                    "todayEarned"   to 0L,
                    "claimedTasks"  to resetTask
                ))
            } else {
                transaction.update(userRef, "lastLoginDate", now)
            }
        }.addOnSuccessListener { }.addOnFailureListener { }
    }

    // ── Check Device Account Limit ─────────────────────
    fun checkDeviceAccountLimit(deviceId: String, onResult: (Int, Int) -> Unit, onFailure: (Exception) -> Unit) {
        db.collection("settings").document("app_version").get()
            .addOnSuccessListener { settingDoc ->
                val limit = settingDoc.getLong("device_account_limit") ?: 2L

                db.collection("users").whereEqualTo("deviceId", deviceId).get()
                    .addOnSuccessListener { result ->
                        onResult(result.size(), limit.toInt())
                    }
                    .addOnFailureListener { onFailure(it) }
            }.addOnFailureListener {
                // If setting fetch fails, proceed with default limit 2
                db.collection("users").whereEqualTo("deviceId", deviceId).get()
                    .addOnSuccessListener { result -> onResult(result.size(), 2) }
                    .addOnFailureListener { onFailure(it) }
            }
    }

    // ── Ambil data user sekali ────────────────────────
    fun fetchUserData(uid: String, onSuccess: (Map<String, Any>) -> Unit, onFailure: (Exception) -> Unit) {
        getUserRef(uid).get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) {
                    onSuccess(doc.data ?: emptyMap())
                } else {
                    onFailure(Exception("User document not found"))
                }
            }
            .addOnFailureListener { onFailure(it) }
    }

    // ── Realtime listener untuk data user ─────────────
    fun listenUserData(uid: String, onUpdate: (Map<String, Any>) -> Unit): ListenerRegistration {
        return getUserRef(uid).addSnapshotListener { snap, e ->
            if (snap != null && snap.exists()) onUpdate(snap.data ?: emptyMap())
        }
    }

    // ── Update username ───────────────────────────────
    fun updateUsername(uid: String, newName: String, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        getUserRef(uid).update("username", newName)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onFailure(it) }
    }

    // ── Check if user is banned ───────────────────────
    fun checkIfBanned(uid: String, onResult: (Boolean) -> Unit) {
        getUserRef(uid).get()
            .addOnSuccessListener { document ->
                val isBanned = document.getBoolean("isBanned") ?: false
                onResult(isBanned)
            }
            .addOnFailureListener {
                // Default false jika error
                onResult(false)
            }
    }

    // ── Update avatar ─────────────────────────────────
    fun updateAvatar(uid: String, avatarName: String, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        getUserRef(uid).update("avatar", avatarName)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { onFailure(it) }
    }

    // ── Tambah coins setelah nonton iklan ─────────────
    // countAsAd false adds the coins without counting an ad watched (referral bonuses)
    fun addCoins(uid: String, coinsToAdd: Long, onSuccess: (newBalance: Long) -> Unit, onFailure: (Exception) -> Unit, countAsAd: Boolean = true) {
        val userRef = getUserRef(uid)
        db.runTransaction { transaction ->
            val snap         = transaction.get(userRef)
            val currentCoins = snap.getLong("coins")         ?: 0L
            val totalEarned  = snap.getLong("totalEarned")   ?: 0L
            val adsWatched   = snap.getLong("adsWatched")    ?: 0L
            val todayAds     = snap.getLong("todayAdsWatched") ?: 0L
            val todayEarned  = snap.getLong("todayEarned")   ?: 0L

            val newBalance = currentCoins + coinsToAdd
            transaction.update(userRef, mapOf(
                "coins"           to newBalance,
                "totalEarned"     to totalEarned + coinsToAdd,
                "todayEarned"     to todayEarned + coinsToAdd,
                "adsWatched"      to adsWatched + (if (countAsAd) 1 else 0),
                "todayAdsWatched" to todayAds + (if (countAsAd) 1 else 0)
            ))
            newBalance
        }.addOnSuccessListener { newBalance ->
            onSuccess(newBalance)
        }.addOnFailureListener { onFailure(it) }
    }

    // ── Klaim Daily Bonus 7-Hari Dasar (10, 20, 30, 40, 50, 60, 100) ──────
    fun claimDailyBonus(uid: String, onSuccess: (newBalance: Long, bonusAmount: Long) -> Unit, onFailure: (String) -> Unit) {
        val userRef = getUserRef(uid)
        db.runTransaction { transaction ->
            val snap = transaction.get(userRef)
            val lastBonusDate  = snap.getLong("lastBonusDate") ?: 0L
            val currentCoins   = snap.getLong("coins")         ?: 0L
            val totalEarned    = snap.getLong("totalEarned")   ?: 0L
            val todayEarned    = snap.getLong("todayEarned")   ?: 0L
            val currentStreak  = snap.getLong("dailyStreak")   ?: 0L

            val currentTime = System.currentTimeMillis()
            val cal1 = Calendar.getInstance().apply { timeInMillis = lastBonusDate }
            val cal2 = Calendar.getInstance().apply { timeInMillis = currentTime }

            // Verifikasi apakah tanggal kalender tepat sama (hari yang sama)
            val isSameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)

            if (isSameDay) {
                throw Exception("ALREADY_CLAIMED")
            }

            // Cek apakah kemarin (Kalender +1)
            cal1.add(Calendar.DAY_OF_YEAR, 1)
            val isYesterday = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)

            // Hitung hari berurutan (Streak hari 1-7)
            var newStreak = if (isYesterday) currentStreak + 1 else 1L
            if (newStreak > 7) {
                newStreak = 1L
            }

            // Tabel bonus
            val bonusAmount = when (newStreak) {
                1L -> 10L
                2L -> 20L
                3L -> 30L
                4L -> 40L
                5L -> 50L
                6L -> 60L
                7L -> 100L
                else -> 10L
            }

            val newBalance = currentCoins + bonusAmount
            transaction.update(userRef, mapOf(
                "coins"          to newBalance,
                "totalEarned"    to totalEarned + bonusAmount,
                "todayEarned"    to todayEarned + bonusAmount,
                "lastBonusDate"  to currentTime,
                "dailyStreak"    to newStreak
            ))
            Pair(newBalance, bonusAmount)
        }.addOnSuccessListener { result ->
            onSuccess(result.first, result.second)
        }.addOnFailureListener { e ->
            if (e.message == "ALREADY_CLAIMED") {
                onFailure("You have already claimed your daily bonus today!")
            } else {
                onFailure("Error: ${e.message}")
            }
        }
    }

    // ── Claim Task Reward (One-Time or Daily) ──────────
    fun claimTaskReward(uid: String, taskId: String, reward: Long, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val userRef = getUserRef(uid)
        db.runTransaction { transaction ->
            val snap = transaction.get(userRef)
            val claimedTasks = (snap.get("claimedTasks") as? List<String>) ?: emptyList()

            if (claimedTasks.contains(taskId)) throw Exception("ALREADY_CLAIMED")

            val currentCoins = snap.getLong("coins") ?: 0L
            val totalEarned  = snap.getLong("totalEarned") ?: 0L

            val newClaimed = claimedTasks.toMutableList().apply { add(taskId) }
            transaction.update(userRef, mapOf(
                "coins" to currentCoins + reward,
                "totalEarned" to totalEarned + reward,
                "claimedTasks" to newClaimed
            ))
        }.addOnSuccessListener { onSuccess() }
         .addOnFailureListener { onFailure(it.message ?: "Error") }
    }

    // ── Claim Milestone Reward (One-Time Bonuses) ──────
    fun claimMilestoneReward(uid: String, milestoneId: String, reward: Long, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val userRef = getUserRef(uid)
        db.runTransaction { transaction ->
            val snap = transaction.get(userRef)
            val claimedMilestones = (snap.get("claimedMilestones") as? List<String>) ?: emptyList()

            if (claimedMilestones.contains(milestoneId)) throw Exception("ALREADY_CLAIMED")

            val currentCoins = snap.getLong("coins") ?: 0L
            val totalEarned  = snap.getLong("totalEarned") ?: 0L

            val newClaimed = claimedMilestones.toMutableList().apply { add(milestoneId) }
            transaction.update(userRef, mapOf(
                "coins" to currentCoins + reward,
                "totalEarned" to totalEarned + reward,
                "claimedMilestones" to newClaimed
            ))
        }.addOnSuccessListener { onSuccess() }
         .addOnFailureListener { onFailure(it.message ?: "Error") }
    }

    // ── Redeem Promo Code ─────────────────────────────
    fun redeemPromoCode(uid: String, code: String, onSuccess: (reward: Long) -> Unit, onFailure: (String) -> Unit) {
        val userRef  = getUserRef(uid)
        val promoRef = db.collection("promo_codes").document(code.uppercase())

        db.runTransaction { transaction ->
            val userSnap  = transaction.get(userRef)
            val promoSnap = transaction.get(promoRef)

            if (!promoSnap.exists()) throw Exception("INVALID_CODE")

            val active    = promoSnap.getBoolean("active")    ?: false
            if (!active) throw Exception("INACTIVE_CODE")

            val maxUses    = promoSnap.getLong("max_uses")   ?: 0L
            val usedCount  = promoSnap.getLong("used_count") ?: 0L
            if (maxUses > 0 && usedCount >= maxUses) throw Exception("LIMIT_REACHED")

            val claimedPromos = (userSnap.get("claimedPromos") as? List<String>) ?: emptyList()
            if (claimedPromos.contains(code.uppercase())) throw Exception("ALREADY_CLAIMED")

            val reward = promoSnap.getLong("reward") ?: 0L

            // 1. Update used_count in promo_codes
            transaction.update(promoRef, "used_count", usedCount + 1)

            // 2. Update user coins and claimedPromos
            val currentCoins = userSnap.getLong("coins") ?: 0L
            val totalEarned = userSnap.getLong("totalEarned") ?: 0L
            
            val newClaimed = claimedPromos.toMutableList().apply { add(code.uppercase()) }
            transaction.update(userRef, mapOf(
                "coins" to currentCoins + reward,
                "totalEarned" to totalEarned + reward,
                "claimedPromos" to newClaimed
            ))

            reward
        }.addOnSuccessListener { reward ->
            recordTransaction(uid, "PROMO_CODE", reward, "Redeemed promo code: $code")
            onSuccess(reward)
        }.addOnFailureListener { e ->
            when (e.message) {
                "INVALID_CODE"   -> onFailure("Invalid promo code")
                "INACTIVE_CODE"  -> onFailure("Promo code is no longer active")
                "LIMIT_REACHED"  -> onFailure("Usage limit reached for this promo code")
                "ALREADY_CLAIMED"-> onFailure("You have already claimed this code")
                else             -> onFailure(e.message ?: "Failed to redeem code")
            }
        }
    }

    // ── Record Transaction History ─────────────────────
    fun recordTransaction(uid: String, type: String, amount: Long, description: String) {
        val tx = hashMapOf(
            "type"        to type,
            "amount"      to amount,
            "description" to description,
            "timestamp"   to System.currentTimeMillis()
        )
        db.collection("users").document(uid).collection("transactions").add(tx)
    }

    // ── Fetch recent transactions ──────────────────────
    fun fetchTransactions(uid: String, limit: Long = 10, onSuccess: (List<Map<String, Any>>) -> Unit, onFailure: (Exception) -> Unit) {
        db.collection("users").document(uid).collection("transactions")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(limit)
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.documents.mapNotNull { it.data })
            }
            .addOnFailureListener { onFailure(it) }
    }

    // ── Fetch recent notifications ────────────────────
    fun fetchNotifications(onSuccess: (List<Map<String, Any>>) -> Unit, onFailure: (Exception) -> Unit) {
        db.collection("notifications")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(20)
            .get()
            .addOnSuccessListener { result ->
                onSuccess(result.documents.mapNotNull { it.data })
            }
            .addOnFailureListener { onFailure(it) }
    }

    // ── Apply Referral Code (Gabung Referral) ─────────
    fun applyReferralCode(newUid: String, referralCode: String, onComplete: () -> Unit) {
        if (referralCode.isEmpty()) {
            onComplete()
            return
        }

        db.collection("users").whereEqualTo("referralCode", referralCode).get()
            .addOnSuccessListener { result ->
                if (!result.isEmpty) {
                    val refereeDoc = result.documents[0]
                    val refereeUid = refereeDoc.id
                    
                    if (refereeUid == newUid) {
                        onComplete() // Tidak bisa pakai kode sendiri
                        return@addOnSuccessListener
                    }

                    // 1. Get settings
                    db.collection("settings").document("app_version").get()
                        .addOnSuccessListener { settingsDoc ->
                            val referBonus    = settingsDoc.getLong("refer_bonus") ?: 100L
                            val newUserBonus  = settingsDoc.getLong("new_user_refer_bonus") ?: 50L

                            // 2. Add bonus to referrer (standard bonus)
                            addCoins(refereeUid, referBonus, { _ ->
                                recordTransaction(refereeUid, "REFERRAL_BONUS", referBonus, "Referral bonus for a new user!")
                                
                                // Update referrer referrals count & contestReferrals global counter
                                val updates = mutableMapOf<String, Any>(
                                    "referrals" to FieldValue.increment(1)
                                )

                                // Increment contestReferrals if contest is active
                                db.collection("settings").document("referral_contest").get()
                                    .addOnSuccessListener { contestDoc ->
                                        if (contestDoc.exists() && contestDoc.getBoolean("active") == true) {
                                            updates["contestReferrals"] = FieldValue.increment(1)
                                        }
                                        getUserRef(refereeUid).update(updates)
                                    }
                                    .addOnFailureListener {
                                        getUserRef(refereeUid).update(updates)
                                    }

                                // 3. Add bonus to new user & save referredByCode
                                addCoins(newUid, newUserBonus, { _ ->
                                    recordTransaction(newUid, "REFERRAL_REWARD", newUserBonus, "Bonus for using referral code!")
                                    getUserRef(newUid).update("referredByCode", referralCode)
                                    onComplete()
                                }, { _ -> onComplete() }, countAsAd = false)

                            }, { _ -> onComplete() }, countAsAd = false)
                        }.addOnFailureListener {
                            onComplete()
                        }
                } else {
                    // Jika kode tidak ditemukan, anggap sudah selesai saja
                    onComplete()
                }
            }.addOnFailureListener {
                onComplete()
            }
    }

    // ── Fetch Leaderboard Top Users ───────────────────
    fun fetchLeaderboard(limit: Long = 20, onSuccess: (List<Map<String, Any>>) -> Unit, onFailure: (Exception) -> Unit) {
        db.collection("users")
            .orderBy("totalEarned", Query.Direction.DESCENDING)
            .limit(limit + 10) // Ambil lebih banyak untuk cadangan setelah filter privasi
            .get()
            .addOnSuccessListener { result ->
                val filtered = result.documents.mapNotNull { snap ->
                    val data = snap.data ?: return@mapNotNull null
                    val isHidden = data["hideFromLeaderboard"] as? Boolean ?: false
                    val isBanned = data["isBanned"] as? Boolean ?: false
                    if (isHidden || isBanned) return@mapNotNull null

                    val map = data.toMutableMap()
                    map["uid"] = snap.id
                    map
                }.take(limit.toInt())
                
                onSuccess(filtered)
            }.addOnFailureListener { onFailure(it) }
    }

    // ── Fetch Referral Contest Settings ───────────────
    fun fetchReferralContestSettings(onSuccess: (Map<String, Any>) -> Unit, onFailure: (Exception) -> Unit) {
        db.collection("settings").document("referral_contest")
            .get()
            .addOnSuccessListener { doc ->
                if (doc.exists()) onSuccess(doc.data ?: emptyMap())
                else onFailure(Exception("No active contest"))
            }
            .addOnFailureListener { onFailure(it) }
    }

    // ── Fetch Referral Leaderboard ────────────────────
    fun fetchReferralLeaderboard(limit: Long = 10, onSuccess: (List<Map<String, Any>>) -> Unit, onFailure: (Exception) -> Unit) {
        db.collection("users")
            .whereGreaterThan("contestReferrals", 0)
            .orderBy("contestReferrals", Query.Direction.DESCENDING)
            .limit(limit)
            .get()
            .addOnSuccessListener { result ->
                val list = result.documents.map { snap ->
                    val map = snap.data!!.toMutableMap()
                    map["uid"] = snap.id
                    map
                }
                onSuccess(list)
            }.addOnFailureListener { onFailure(it) }
    }

    // ── Submit Withdrawal Request ─────────────────────
    fun submitWithdrawal(
        uid: String,
        amountInCoins: Long,
        method: String,
        accountNo: String,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        val userRef = getUserRef(uid)
        db.runTransaction { transaction ->
            val snap = transaction.get(userRef)
            val currentCoins = snap.getLong("coins") ?: 0L
            
            if (currentCoins < amountInCoins) {
                throw Exception("INSUFFICIENT_BALANCE")
            }

            // 1. Deduct coins
            val newBalance = currentCoins - amountInCoins
            
            // 2. Create withdrawal document
            val withdrawData = hashMapOf(
                "uid"        to uid,
                "amount"     to amountInCoins,
                "method"     to method,
                "accountNo"  to accountNo,
                "status"     to "PENDING",
                "timestamp"  to System.currentTimeMillis()
            )
            val withdrawRef = db.collection("withdrawals").document()
            transaction.set(withdrawRef, withdrawData)
            
            // Update user coins
            transaction.update(userRef, "coins", newBalance)
            
            // Record in transactions subcollection
            val txRef = userRef.collection("transactions").document()
            val txData = hashMapOf(
                "type"        to "WITHDRAW",
                "amount"      to amountInCoins,
                "description" to "Withdrawal to $method ($accountNo)",
                "status"      to "PENDING",
                "timestamp"   to System.currentTimeMillis()
            )
            transaction.set(txRef, txData)
            
            null
        }.addOnSuccessListener { onSuccess() }
         .addOnFailureListener { onFailure(it) }
    }

    // ── Fetch Withdrawal History ──────────────────────
    fun fetchWithdrawals(uid: String, onSuccess: (List<Map<String, Any>>) -> Unit, onFailure: (Exception) -> Unit) {
        db.collection("withdrawals")
            .whereEqualTo("uid", uid)
            .get()
            .addOnSuccessListener { result ->
                val list = result.documents.mapNotNull { snapshot ->
                    snapshot.data?.toMutableMap()?.apply {
                        put("id", snapshot.id)
                    }
                }.sortedByDescending { (it["timestamp"] as? Number)?.toLong() ?: 0L }
                onSuccess(list)
            }
            .addOnFailureListener { onFailure(it) }
    }

    // ── Apply Referral Commission (Bonus Chain) ────────
    fun applyReferralCommission(referredUid: String, earnedAmount: Long, description: String = "") {
        db.collection("settings").document("app_version").get()
            .addOnSuccessListener { settingsDoc ->
                val commissionPercent = settingsDoc.getLong("refer_commission_percent") ?: 7L
                val rewardAmount = (earnedAmount * (commissionPercent / 100.0)).toLong()
                
                if (rewardAmount <= 0) return@addOnSuccessListener

                // Fetch user to find their referrer
                getUserRef(referredUid).get().addOnSuccessListener { doc ->
                    val referredByCode = doc.getString("referredByCode") ?: return@addOnSuccessListener
                    
                    db.collection("users").whereEqualTo("referralCode", referredByCode).get()
                        .addOnSuccessListener { result ->
                            if (!result.isEmpty) {
                                val referrerUid = result.documents[0].id
                                val myName = doc.getString("username") ?: "Your friend"
                                
                                // Give coins to referrer using transaction
                                val referrerRef = getUserRef(referrerUid)
                                db.runTransaction { tx ->
                                    val snap = tx.get(referrerRef)
                                    val currCoins = snap.getLong("coins") ?: 0L
                                    val total = snap.getLong("totalEarned") ?: 0L
                                    tx.update(referrerRef, mapOf(
                                        "coins" to currCoins + rewardAmount,
                                        "totalEarned" to total + rewardAmount
                                    ))
                                    null
                                }.addOnSuccessListener {
                                    recordTransaction(referrerUid, "REFERRAL_COMMISSION", rewardAmount, "$commissionPercent% commission from $myName ($description)")
                                }
                            }
                        }
                }
            }
    }

    // ── Sign out ──────────────────────────────────────
    fun signOut() {
        auth.signOut()
    }

    // ── Generate kode referral ────────────────────────
    fun generateReferralCode(uid: String): String {
        return "ATE-${uid.take(6).uppercase()}"
    }

    // ── Add coins after Spin Reward ──────────────────
    fun addSpinReward(uid: String, rewardPoints: Int, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        val userRef = db.collection("users").document(uid)
        db.runTransaction { transaction ->
            val snapshot = transaction.get(userRef)
            val currentCoins = snapshot.getLong("coins") ?: 0L
            val newCoins = currentCoins + rewardPoints
            
            val currentSpins = snapshot.getLong("todaySpinsCount") ?: 0L
            val newSpins = currentSpins + 1L

            transaction.update(userRef, "coins", newCoins)
            transaction.update(userRef, "todaySpinsCount", newSpins)
            transaction.update(userRef, "lastSpinDate", System.currentTimeMillis())
            
            // Track totalEarned
            val currentTotalEarned = snapshot.getLong("totalEarned") ?: 0L
            transaction.update(userRef, "totalEarned", currentTotalEarned + rewardPoints)
            
            null
        }.addOnSuccessListener {
            recordTransaction(uid, "LUCKY_SPIN", rewardPoints.toLong(), "Won $rewardPoints coins from Lucky Spin")
            onSuccess()
        }.addOnFailureListener { onFailure(it) }
    }
}
