// Скины: игроки из списка онлайна (кэш), скин по нику, свой скин.
// Ответ getSkinForNick/getRealSkin и применения скина: {status, skinUrl, slim, capeUrl, error}.
function showSkin(boxId, stId, r) {
  if (!r) return;
  if (r.status === 'error') return say(stId, r.error || 'Ошибка', true);
  say(stId, 'Статус: ' + r.status + (r.error ? ' — ' + r.error : ''));
  $(boxId).replaceChildren(...(r.skinUrl
    ? [skinImg(r.skinUrl), r.slim ? ' тонкие руки ' : ' обычные руки ', el('a', {href: r.skinUrl, textContent: 'открыть'})]
    : ['Скин не установлен']), ...(r.capeUrl ? [' плащ: ', skinImg(r.capeUrl)] : []));
}

async function loadPlayerSkins(nicks) {
  if (!nicks.length) return;
  const r = await act('onlineSt', 'getPlayersCache', {nicks}, '');
  if (!r) return;
  for (const p of r.players) {
    const li = [...$('onlineList').children].find(li => li.dataset.nick === p.nick);
    if (li && p.skinUrl) li.prepend(skinImg(p.skinUrl));
  }
}

async function loadRealSkin() { showSkin('mySkin', 'skinSt', await act('skinSt', 'getRealSkin', {}, '')); }
$('realSkinBtn').onclick = loadRealSkin;
$('nickSkinBtn').onclick = async () => {
  const nick = $('skinNick').value.trim();
  if (!nick) return say('skinSt', 'Введите ник', true);
  showSkin('nickSkin', 'skinSt', await act('skinSt', 'getSkinForNick', {nick}, ''));
};
on('login', loadRealSkin);
on('logout', () => $('mySkin').replaceChildren());
