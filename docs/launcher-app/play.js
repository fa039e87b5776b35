// Сборки и запуск игры, связь, онлайн и новости.
async function loadProfiles() {
  const r = await act('playSt', 'listProfiles', {}, 'Список сборок загружен');
  if (!r) return;
  $('profiles').replaceChildren(...r.profiles.map(p =>
    el('option', {value: p.title, title: p.dir, textContent: p.title + (p.info ? ' — ' + p.info : '')})));
  loadProfile();
}

async function loadProfile() {
  const p = await act('playSt', 'getProfile', {}, '');
  if (!p) return;
  $('profiles').value = p.title;
  $('profTitle').textContent = `${p.title} (${p.dir})`;
  $('profTags').textContent = (p.tags || []).join(', ') || 'без меток';
  $('profCover').hidden = !p.coverImage;
  if (p.coverImage) $('profCover').src = p.coverImage;
  $('gameState').textContent = p.gameRunning ? 'Игра запущена' : 'Игра не запущена';
}

$('profiles').onchange = async () => {
  if (await act('playSt', 'selectProfile', {title: $('profiles').value}, 'Сборка выбрана')) loadProfile();
};
$('profReload').onclick = loadProfiles;
$('playBtn').onclick = () => act('playSt', 'startLaunch', {}, 'Запуск…');
$('runningBtn').onclick = async () => {
  const r = await act('playSt', 'getGameRunning', {}, '');
  if (r) $('gameState').textContent = r.running ? 'Игра запущена' : 'Игра не запущена';
};
$('closeGameBtn').onclick = () => act('playSt', 'closeGame', {}, 'Игре отправлена команда закрыться');
$('pingBtn').onclick = () => act('playSt', 'ping', {}, 'Связь с сервером в порядке');

const mb = n => (n / 1048576).toFixed(1);
addLaunchListener(ev => {
  if (ev.type === 'phase') $('phase').textContent = ev.text;
  else if (ev.type === 'progress') {
    $('prog').max = ev.total || 1;
    $('prog').value = ev.downloaded;
    $('progText').textContent = `${mb(ev.downloaded)} из ${mb(ev.total)} МБ`;
  } else if (ev.type === 'done') { say('playSt', 'Игра запущена'); $('gameState').textContent = 'Игра запущена'; }
  else if (ev.type === 'error') say('playSt', ev.message, true);
  else if (ev.type === 'closed') { say('playSt', 'Игра закрыта'); $('gameState').textContent = 'Игра не запущена'; }
});

async function loadOnline() {
  const c = await act('onlineCount', 'getOnlineCount', {}, '');
  if (c) $('onlineCount').textContent = `Онлайн: ${c.count}` + (c.pluginAlive ? '' : ' (игровой сервер не отвечает)');
  const r = await act('onlineSt', 'getOnlinePlayers', {}, '');
  if (!r) return;
  say('onlineSt', r.players.length ? '' : 'Никого нет');
  $('onlineList').replaceChildren(...r.players.map(p => {
    const li = el('li', {textContent: ` ${p.nick} — ${p.online ? 'в игре' : 'был ' + fmtDate(p.lastSeenAt)}`});
    li.dataset.nick = p.nick;
    return li;
  }));
  loadPlayerSkins(r.players.map(p => p.nick));
}
$('onlineBtn').onclick = loadOnline;

async function loadNews() {
  const r = await act('newsSt', 'getNews', {}, '');
  if (!r) return;
  if (!r.news.length) say('newsSt', 'Новостей нет');
  $('news').replaceChildren(...r.news.map(n => el('div', {},
    el('b', {textContent: n.title}), ' ', el('small', {textContent: fmtDate(n.createdAt)}), el('p', {textContent: n.body}))));
}
$('newsBtn').onclick = loadNews;

on('ready', () => { loadProfiles(); loadOnline(); loadNews(); });
